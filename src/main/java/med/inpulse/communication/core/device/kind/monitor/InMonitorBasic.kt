/*
 * A monitor whose protocol is a MonitorBasicProtocol; narrowing the overridden type lets both
 * start methods call its startAcquisition, each passing one of the protocol's constants, ECG_PPG
 * or TEMPERATURE, and returning the Completable it gives.
 */
package med.inpulse.communication.core.device.kind.monitor

import io.reactivex.Completable
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.locator.DeviceInfo
import med.inpulse.communication.core.protocol.types.monitor.monitor_basic.MonitorBasicProtocol

open class InMonitorBasic(io: IOOperator, deviceInfo: DeviceInfo) : InMonitor(io, deviceInfo) {

    override val protocol: MonitorBasicProtocol = MonitorBasicProtocol()

    open fun startEcgAndPpgAcquisition(): Completable = protocol.startAcquisition(MonitorBasicProtocol.ECG_PPG)

    open fun startTemperatureAcquisition(): Completable = protocol.startAcquisition(MonitorBasicProtocol.TEMPERATURE)
}

/*
 * Reuses the basic monitor behaviour with a PaniProtocol. Its ECG/PPG and temperature acquisition
 * starts complete at once and send nothing to the device.
 */
package med.inpulse.communication.core.device.kind.others

import io.reactivex.Completable

import med.inpulse.communication.core.device.kind.monitor.InMonitorBasic
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.locator.DeviceInfo
import med.inpulse.communication.core.protocol.types.others.PaniProtocol

class BpScan(io: IOOperator, deviceInfo: DeviceInfo) : InMonitorBasic(io, deviceInfo) {

	override val protocol: PaniProtocol = PaniProtocol()

	override fun startEcgAndPpgAcquisition(): Completable = Completable.complete()
	override fun startTemperatureAcquisition(): Completable = Completable.complete()

}

/*
 * Abstract Device base shared by the monitor kinds, adding goToBootloaderMode as an open
 * Completable operation that subclasses can override.
 */
package med.inpulse.communication.core.device.kind.monitor

import io.reactivex.Completable
import med.inpulse.communication.core.device.Device
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.locator.DeviceInfo

abstract class InMonitor(io: IOOperator, deviceInfo: DeviceInfo) : Device(io, deviceInfo) {
    open fun goToBootloaderMode(): Completable = TODO("Not implemented")
}

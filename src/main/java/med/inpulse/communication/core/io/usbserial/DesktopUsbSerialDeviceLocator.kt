/*
 * Finds desktop USB-serial devices. The helper lists port names for the requested device types,
 * and each name is wrapped in a serial operator and passed to getDevice, one port at a time. A
 * port that fails to build is logged and skipped, so it does not end the scan.
 */
package med.inpulse.communication.core.io.usbserial

import io.reactivex.Observable
import jssc.SerialPort
import med.inpulse.communication.core.device.Device
import med.inpulse.communication.core.locator.DeviceLocator
import med.inpulse.communication.core.log.libcommLogger
import med.inpulse.communication.util.USBDetectorHelper
import vet.inpulse.shared.general.log.LogLevel

class DesktopUsbSerialDeviceLocator : DeviceLocator() {

    private val tag = javaClass.simpleName

    /**
     * Results are filtered again, so only devices of the requested types whose MAC is not all
     * zeros are emitted.
     */
    override fun locateDevices(): Observable<Device> = Observable
            .fromCallable { USBDetectorHelper.findUsbSerialDevices(getDeviceTypes()) }
            .concatMapIterable { it }
            .concatMap {
                // concatMap probes ports strictly in listed order. onErrorComplete turns a failed
                // build into an empty result, so later ports are still tried.
                serialPortName: String -> getDevice(io = DesktopUsbSerialOperator(SerialPort(serialPortName)))
                .doOnError{ t: Throwable ->
                    if (libcommLogger.logger.level <= LogLevel.INFO.value) {
                        libcommLogger.logger.log(LogLevel.INFO, tag, null,
                                "Failed to build device when trying to locating with Usb-Serial: ${t.message}")
                    }}
                    .onErrorComplete()
                    .toObservable()
            }
            .filter { it.deviceType in getDeviceTypes() && it.macAddress != "00:00:00:00:00:00" }
}

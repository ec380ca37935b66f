/*
 * Discovers remote Bluetooth devices and builds devices through the serial dongle held in the
 * dongle property. Inquiry and device building both start with prepareDongle. prepareDongle is a
 * lazy Single that checks the dongle when it is subscribed and fails with DongleException if the
 * dongle is absent or can't be made usable. Inquiry then streams remote addresses from the dongle.
 * Building wraps the dongle and the address in a DesktopBluetoothDongleOperator and hands it to
 * getDevice.
 */
package med.inpulse.communication.core.io.bluetoothDongle

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import med.inpulse.communication.core.device.Device
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.io.bluetoothDongle.dongle.Dongle
import med.inpulse.communication.core.locator.bluetooth.BluetoothDeviceLocator
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress
import med.inpulse.communication.core.log.libcommLogger
import vet.inpulse.shared.general.log.LogLevel

class DesktopBluetoothDongleDeviceLocator : BluetoothDeviceLocator() {

    private val tag = this.javaClass.simpleName

    /**
     * Passed unchanged to inquiryDevices on every inquiry.
     */
    private val inquiryTimeOut = 12
    /**
     * Must be assigned before any inquiry or build is subscribed. It is read at subscription time,
     * so reassigning it affects only later subscriptions.
     */
    var dongle: Dongle? = null

    /**
     * Errors from preparation or from the inquiry itself are logged at warning level and still
     * reach the subscriber.
     */
    override fun inquiryRemoteDevices(): Observable<RemoteAddress> {
        return prepareDongle()
            .flatMapObservable { dongle: Dongle ->
                dongle.inquiryDevices(inquiryTimeOut)
            }
            .doOnError {
                if (libcommLogger.logger.level <= LogLevel.WARNING.value) {
                    libcommLogger.logger.log(
                        LogLevel.WARNING,
                        tag,
                        it,
                        "error on inquiry due to ${it.message}"
                    )
                }
            }
    }

    private fun prepareDongle(): Single<Dongle> {
        return Single.fromCallable {
            // Copied to a local so that the null check and the returned value refer to the same
            // instance, even if the property is reassigned meanwhile.
            val localDongle = dongle
            return@fromCallable if (localDongle != null) {
                // stopSPPconnection runs only when isReady is false. For example, not ready with
                // stop returning true yields the dongle, while not ready with stop returning false
                // throws.
                if (!localDongle.isReady() && !localDongle.stopSPPconnection()) {
                    throw DongleException("Dongle is not ready to use")
                } else
                    localDongle
            } else
                throw DongleException("Dongle is null")
        }
            .doOnSuccess {
                if (libcommLogger.logger.level <= LogLevel.INFO.value) {
                    libcommLogger.logger.log(
                        LogLevel.INFO,
                        tag,
                        message = "Dongle is ready to be used"
                    )
                }
            }
            .doOnError {
                if (libcommLogger.logger.level <= LogLevel.INFO.value) {
                    libcommLogger.logger.log(
                        LogLevel.INFO,
                        tag,
                        message = "Failed to prepare dongle: ${it.message}"
                    )
                }
            }
            .doOnSubscribe {
                if (libcommLogger.logger.level <= LogLevel.INFO.value) {
                    libcommLogger.logger.log(
                        LogLevel.INFO,
                        tag,
                        message = "Preparing dongle"
                    )
                }
            }
    }

    /**
     * A null address returns an empty Maybe without preparing the dongle. Otherwise a new operator
     * is created for each successful preparation.
     */
    override fun buildDeviceIfPossible(deviceMac: RemoteAddress?): Maybe<Device> {
        return deviceMac?.let { address ->
            prepareDongle().flatMapMaybe {
                val operator = DesktopBluetoothDongleOperator(
                    dongle = it,
                    remoteAddress = address
                )
                getDevice(operator, address)
            }
        } ?: Maybe.empty()
    }
}

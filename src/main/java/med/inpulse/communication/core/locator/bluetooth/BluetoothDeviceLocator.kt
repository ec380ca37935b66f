/*
 * Finds Bluetooth devices one address at a time. Each round takes the first inquired address whose
 * vendor prefix matches a device type's pattern and that is not yet in knownDevices, then asks the
 * subclass to build a Device from it. Every address a round picks is added to knownDevices, so
 * later rounds skip it. knownDevices is a synchronized list shared by the scan loop and the public
 * add, remove and reset methods. Rounds repeat while the previous round produced a device.
 */
package med.inpulse.communication.core.locator.bluetooth

import io.reactivex.Maybe
import io.reactivex.Observable
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import med.inpulse.communication.core.device.Device
import med.inpulse.communication.core.locator.DeviceLocator
import med.inpulse.communication.core.log.libcommLogger
import vet.inpulse.shared.general.log.LogLevel

abstract class BluetoothDeviceLocator: DeviceLocator() {

    internal val knownDevices = Collections.synchronizedList(mutableListOf<RemoteAddress>())

    fun removeKnownDevice(macAddress: RemoteAddress?) {
        macAddress?.let {
            knownDevices.remove(macAddress)
        }
    }

    fun resetKnowDevices() {
        knownDevices.clear()
    }

    fun addKnownDevice(macAddress: RemoteAddress?) {
        macAddress?.let {
            knownDevices.add(macAddress)
        }
    }

    protected abstract fun inquiryRemoteDevices() : Observable<RemoteAddress>
    abstract fun buildDeviceIfPossible(deviceMac: RemoteAddress?) : Maybe<Device>

    /**
     * firstElement ends the inquiry after the first new, valid address. If the inquiry completes
     * without one, the Maybe is empty.
     */
    protected fun scanNextDevice(): Maybe<RemoteAddress> {
        return filterInvalidMacs(inquiryRemoteDevices())
                .filter {
                    !knownDevices.contains(it)
                }
                .firstElement()
    }

    private fun filterInvalidMacs(observable: Observable<RemoteAddress>) : Observable<RemoteAddress> {
        return observable.filter {
            // All vendor patterns of all device types are merged into one list for each address.
            // The address passes only if its first three pairs, such as "A1:B2:C3", equal one of
            // the entries.
            getDeviceTypes().fold(mutableListOf<String>()) { macVendorPatterns, deviceInfo ->
                macVendorPatterns.apply { addAll(deviceInfo.macPatternVendorList) }
            }.contains(it.getMacVendor())
        }
    }

    override fun locateDevices(): Observable<Device> {
        val hasReceivedAny = AtomicBoolean(false)
        // The address is marked known before the build runs. onErrorComplete turns a failed build
        // into an empty result, so a failing address is not retried in later rounds.
        return scanNextDevice().flatMap { remoteAddress ->
            knownDevices.add(remoteAddress)
            buildDeviceIfPossible(remoteAddress).onErrorComplete()
                    .doOnSuccess {
                        info { "Starting build device if possible"}
                        hasReceivedAny.set(true)
                    }
                    .doOnSubscribe { info { "SUBSCRIBING TO -- build device if possible"} }
        }.toObservable()
                .repeatWhen { oR ->
                    oR.takeWhile {
                        // getAndSet reports whether the last round built a device and clears the
                        // flag for the next round. A round with a device resubscribes; an empty
                        // round ends the stream.
                        hasReceivedAny.getAndSet(false)
                    }
                }
    }

    private val tag = javaClass.simpleName

    // Only builds the message when the library logger is enabled for INFO
    private fun info(lazyMessage: () -> String) {
        val logger = libcommLogger.logger
        if (logger.level <= LogLevel.INFO.value) {
            logger.log(LogLevel.INFO, tag, null, lazyMessage())
        }
    }

}

/*
 * Implements the Dongle operations for a WT11 dongle by passing each one, with the inherited
 * serial port, to the matching IWRAP call.
 */
package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable
import jssc.SerialPort
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

class DongleWT11(serialPort: SerialPort) : Dongle(serialPort) {

    override fun isReady(): Boolean {
        return IWRAP.isDongleReady(serialPort)
    }

    override fun stopSPPconnection(): Boolean {
        return IWRAP.stopSPPconnection(serialPort)
    }

    override fun startSPPconnection(remoteAddress: RemoteAddress): Boolean {
        return IWRAP.startSPPconnection(serialPort, remoteAddress)
    }

    override fun inquiryDevices(inquiryTimeOut: Int): Observable<RemoteAddress> {
        return IWRAP.inquiryDevices(serialPort, inquiryTimeOut)
    }

    /**
     * Returns IWRAP's friendly-name lookup for the given address.
     */
    override fun getRemoteDeviceMac(mac: String): String? {
        return IWRAP.getFriendlyName(serialPort, mac)
    }

    override fun getDongleMac(): String? = "TODO: getDongleMac() for WT11"

    /**
     * DongleLocator calls this before it emits the dongle, so old pairings are cleared first.
     */
    override fun setup() {
        IWRAP.clearOldPairs(serialPort)
    }
}

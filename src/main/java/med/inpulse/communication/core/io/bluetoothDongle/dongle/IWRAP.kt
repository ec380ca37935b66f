package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable
import jssc.SerialPort
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

object IWRAP : BtApplicationStack() {
    override val macPattern: Regex = Regex("")
    fun isDongleReady(port: SerialPort): Boolean = TODO()
    fun stopSPPconnection(port: SerialPort): Boolean = TODO()
    fun startSPPconnection(port: SerialPort, remoteAddress: RemoteAddress): Boolean = TODO()
    override fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Observable<RemoteAddress> = TODO()
    fun getFriendlyName(port: SerialPort, mac: String): String? = TODO()
    fun clearOldPairs(port: SerialPort) { TODO() }
    fun listConnectedDevices(port: SerialPort): Map<Int, String> = TODO()
    fun reconnect(port: SerialPort, linkId: Int): Boolean = TODO()
    fun disconnectDevice(port: SerialPort, linkId: Int) { TODO() }
}

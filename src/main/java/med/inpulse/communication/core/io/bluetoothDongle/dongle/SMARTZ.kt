package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable
import jssc.SerialPort
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

object SMARTZ : BtApplicationStack() {
    override val macPattern: Regex = Regex("")
    fun isDongleOnInteractiveMode(port: SerialPort): Boolean = TODO()
    fun putDongleToApplicationMode(port: SerialPort) { TODO() }
    fun isDongleOnApplicationMode(port: SerialPort): Boolean = TODO()
    fun stopSPPconnection(port: SerialPort): Boolean = TODO()
    fun startSPPconnection(port: SerialPort, remoteAddress: RemoteAddress): Boolean = TODO()
    override fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Observable<RemoteAddress> = TODO()
    fun getFriendlyName(port: SerialPort, mac: String): String? = TODO()
    fun setNoScanMode(port: SerialPort) { TODO() }
    fun setScanPowerLevel(port: SerialPort, level: Int) { TODO() }
    fun getLocalDevice(port: SerialPort): String? = TODO()
}

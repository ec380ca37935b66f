package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable
import jssc.SerialPort
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

/*
 * SmartZ, the smartBASIC application that the Laird BT900 runs.
 * The BT900 starts in smartBASIC's interactive mode (115200 baud, commands end in CR, AT answered "\n00\r");
 * AT+RUN "SmartZ" starts the application, which serves at 921600 baud, one command and one reply a line,
 * each ending in CR LF, addresses upper case:
 *   AT               -> SMARTZ                   the application is running
 *   ADDR             -> ADDR <own address>
 *   SCAN OFF         -> SCAN OFF                 neither discoverable nor connectable
 *   POWER <level>    -> POWER <level>            transmit power level for inquiries and calls
 *   INQUIRY <secs>   -> FOUND <address> for each device as it is found, then INQUIRY END
 *   NAME <address>   -> NAME <address> "<name>", or NAME ERROR <address>
 *   CALL <address>   -> CONNECT <address> when the SPP link is up (data mode), or NO CARRIER <address>
 *   any other line   -> ERROR
 * In data mode bytes pass both ways to the linked device; 0.5 s of silence, ^^^, 0.5 s of silence closes the link
 * and answers NO CARRIER <address> in command mode (^^^, not iWRAP's +++, so that looking for SmartZ on a WT11
 * in data mode does not switch it).
 */
object SMARTZ : BtApplicationStack() {
    override val macPattern: Regex = Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")

    private const val GUARD_TIME = 600
    private const val CALL_TIME_OUT = 10000

    fun isDongleOnInteractiveMode(port: SerialPort): Boolean = queryDongle(port, "AT\r", "\n00\r", 300, 50, 1).success

    fun putDongleToApplicationMode(port: SerialPort) {
        port.write("AT+RUN \"SmartZ\"\r")
    }

    fun isDongleOnApplicationMode(port: SerialPort): Boolean = queryDongle(port, "AT$ENDLINE", "SMARTZ", 300, 50, 1).success

    fun stopSPPconnection(port: SerialPort): Boolean {
        sleep(GUARD_TIME)
        port.write("^^^")
        sleep(GUARD_TIME)
        return isDongleOnApplicationMode(port)
    }

    fun startSPPconnection(port: SerialPort, remoteAddress: RemoteAddress): Boolean =
        queryDongle(port, "CALL ${remoteAddress.macAddress}$ENDLINE", "CONNECT", CALL_TIME_OUT, 50, 1, listOf("NO CARRIER")).success

    override fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Observable<RemoteAddress> = Observable.create { emitter ->
        clearSerialInputBuffer(port)
        port.write("INQUIRY $timeOutSecs$ENDLINE")
        val deadline = System.currentTimeMillis() + timeOutSecs * 1000L + 5000
        var pending = ""
        var ended = false
        while (!ended && !emitter.isDisposed && System.currentTimeMillis() < deadline) {
            val lines = (pending + waitForKeywords(port, listOf(ENDLINE), 500, 50)).split(ENDLINE)
            pending = lines.last()
            for (line in lines.dropLast(1)) {
                if (line.startsWith("FOUND ")) macPattern.find(line)?.let { emitter.onNext(RemoteAddress(it.value)) }
                ended = ended || line == "INQUIRY END"
            }
        }
        emitter.onComplete()
    }

    fun getFriendlyName(port: SerialPort, mac: String): String? {
        val answer = queryDongle(port, "NAME $mac$ENDLINE", "\"$ENDLINE", CALL_TIME_OUT, 50, 1, listOf("NAME ERROR")).answerFromPort
        return Regex("NAME \\S+ \"(.*)\"").find(answer)?.groupValues?.get(1)
    }

    fun setNoScanMode(port: SerialPort) {
        queryDongle(port, "SCAN OFF$ENDLINE", "SCAN OFF", 300, 50, 1)
    }

    fun setScanPowerLevel(port: SerialPort, level: Int) {
        queryDongle(port, "POWER $level$ENDLINE", "POWER $level", 300, 50, 1)
    }

    fun getLocalDevice(port: SerialPort): String? =
        macPattern.find(queryDongle(port, "ADDR$ENDLINE", "ADDR ", 300, 50, 1).answerFromPort)?.value
}

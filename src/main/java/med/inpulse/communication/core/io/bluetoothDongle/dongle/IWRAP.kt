package med.inpulse.communication.core.io.bluetoothDongle.dongle

import io.reactivex.Observable
import jssc.SerialPort
import kotlin.math.ceil
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

/**
 * The iWRAP firmware of the Bluegiga WT11. In command mode it takes text commands, one a line; a link made
 * with CALL puts it in data mode, where bytes pass to the remote device until the escape sequence
 * (a guard time of silence, +++, a guard time) brings back command mode with the link kept.
 */
object IWRAP : BtApplicationStack() {
    override val macPattern: Regex = Regex("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")

    private const val GUARD_TIME = 1100  // iWRAP wants 1 s of silence on either side of +++
    private const val CALL_TIME_OUT = 10000  // paging, service discovery and the RFCOMM link

    fun isDongleReady(port: SerialPort): Boolean = queryDongle(port, "AT$ENDLINE", "OK", 300, 50, 1).success

    fun stopSPPconnection(port: SerialPort): Boolean {
        sleep(GUARD_TIME)
        repeat(3) {  // the escape characters go one by one
            port.write("+")
            sleep(100)
        }
        sleep(GUARD_TIME)
        return isDongleReady(port)
    }

    /** Links to [remoteAddress]'s serial port profile (UUID 1101): CALL n, then CONNECT n when it is up. */
    fun startSPPconnection(port: SerialPort, remoteAddress: RemoteAddress): Boolean {
        val answer = queryDongle(port, "CALL ${remoteAddress.macAddress} 1101 RFCOMM$ENDLINE", "CONNECT", CALL_TIME_OUT, 50, 1,
            listOf("NO CARRIER")).answerFromPort
        return answer.contains("CONNECT ${getNumber(answer, "CALL ")} ")
    }

    /** INQUIRY takes units of 1.28 s; each device comes as INQUIRY_PARTIAL when found and again in the summary. */
    override fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Observable<RemoteAddress> = Observable.create<RemoteAddress> { emitter ->
        clearSerialInputBuffer(port)
        port.write("INQUIRY ${ceil(timeOutSecs / 1.28).toInt()}$ENDLINE")
        val deadline = System.currentTimeMillis() + timeOutSecs * 1000L + 5000
        var pending = ""
        var summaryLeft = -1  // summary lines still to come, once INQUIRY <count> has come
        while (summaryLeft != 0 && !emitter.isDisposed && System.currentTimeMillis() < deadline) {
            val lines = (pending + waitForKeywords(port, listOf(ENDLINE), 500, 50)).split(ENDLINE)
            pending = lines.last()
            for (line in lines.dropLast(1).filter { it.startsWith("INQUIRY") }) {
                val mac = macPattern.find(line)
                if (mac != null) {
                    emitter.onNext(RemoteAddress(mac.value.uppercase()))
                    if (summaryLeft > 0) summaryLeft--
                } else {
                    summaryLeft = line.substringAfter(' ').toIntOrNull() ?: summaryLeft
                }
            }
        }
        emitter.onComplete()
    }.distinct()

    fun getFriendlyName(port: SerialPort, mac: String): String? {
        val answer = queryDongle(port, "NAME $mac$ENDLINE", "\"$ENDLINE", CALL_TIME_OUT, 50, 1, listOf("NAME ERROR")).answerFromPort
        return Regex("NAME \\S+ \"(.*)\"").find(answer)?.groupValues?.get(1)
    }

    fun clearOldPairs(port: SerialPort) {
        clearSerialInputBuffer(port)
        port.write("SET BT PAIR *$ENDLINE")
    }

    /** LIST: link id -> remote address of each link. */
    fun listConnectedDevices(port: SerialPort): Map<Int, String> {
        val answer = queryDongle(port, "LIST$ENDLINE", "LIST", 500, 50, 1).answerFromPort
        return Regex("LIST (\\d+) CONNECTED .*? (${macPattern.pattern}) ").findAll(answer)
            .associate { it.groupValues[1].toInt() to it.groupValues[2] }
    }

    /** SELECT puts the link back in data mode without a reply: it is up when AT is no longer answered. */
    fun reconnect(port: SerialPort, linkId: Int): Boolean {
        port.write("SELECT $linkId$ENDLINE")
        return !isDongleReady(port)
    }

    fun disconnectDevice(port: SerialPort, linkId: Int) {
        queryDongle(port, "CLOSE $linkId$ENDLINE", "NO CARRIER $linkId", 1000, 50, 1)
    }
}

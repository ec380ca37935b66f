// Stand-in: a USB device (InCardio, Agile, InCardio CS, AFTScan, InMonitor Basic, BpScan, or a legacy InCardio) on its USB serial port.
package standin

import java.io.Closeable
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Answers GET_INFO with MY_INFO (protocol version, [typeByte], [firmware], [mac] as text) or, when [legacy],
 * only the legacy sequence (0x10 -> 18, ASK_MAC -> MY_MAC, 0xA1 -> 0xA2); when [acksAcquisition], answers
 * START_ACQUISITION with ACK; answers PING with PONG. Everything else is ignored.
 */
class UsbDeviceStandIn(
    private val port: VirtualPort,
    val kind: String,
    val typeByte: Int,
    val mac: String,
    val firmware: Int,
    val protocolVersion: Int = 3,
    private val legacy: Boolean = false,
    private val acksAcquisition: Boolean = false,
) : Closeable {
    private val framing = Framing(1)

    init {
        thread(isDaemon = true, name = "UsbDeviceStandIn ${port.path}") {
            val bytes = ByteArray(256)
            try {
                while (true) {
                    val count = port.input.read(bytes)
                    if (count < 0) break
                    framing.feed(bytes.copyOf(count)) { command, payload ->
                        answer(command, payload)?.let { (replyCommand, reply) -> port.output.write(framing.frame(replyCommand, reply)) }
                    }
                }
            } catch (e: IOException) {
                // the port is closed
            }
        }
    }

    private fun answer(command: Int, payload: ByteArray): Pair<Int, ByteArray>? = when {
        !legacy && command == Framing.GET_INFO ->
            Framing.MY_INFO to byteArrayOf(protocolVersion.toByte(), typeByte.toByte(), firmware.toByte()) + mac.toByteArray()
        legacy && command == 0x10 -> 18 to byteArrayOf(protocolVersion.toByte())
        legacy && command == ASK_MAC -> MY_MAC to mac.toByteArray()
        legacy && command == 0xA1 -> 0xA2 to byteArrayOf(0, typeByte.toByte(), firmware.toByte())
        command == PING -> PONG to ByteArray(0)
        acksAcquisition && command == Framing.START_ACQUISITION && payload.size == 1 -> Framing.ACK to byteArrayOf(command.toByte())
        else -> null
    }

    override fun close() = port.close()

    override fun toString() =
        "$kind (type byte $typeByte), MAC $mac, firmware $firmware, protocol $protocolVersion"

    private companion object {
        const val PING = 4
        const val PONG = 5
        const val ASK_MAC = 48
        const val MY_MAC = 49
    }
}

// Stand-in helper: the devices' serial framing (0x7E, size of the whole frame, command, payload, checksum) for the device stand-ins.
package standin

/** Frames with a size field of [sizeBytes] bytes (1 for the USB devices, 2 for the InMonitor Plus). */
class Framing(private val sizeBytes: Int) {
    private var pending = ByteArray(0)

    fun frame(command: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val size = sizeBytes + 3 + payload.size
        require(size < 256) { "frame of $size bytes" }
        val frame = ByteArray(size)
        frame[0] = START
        for (i in 1..sizeBytes) frame[i] = (size shr 8 * (sizeBytes - i)).toByte()
        frame[sizeBytes + 1] = command.toByte()
        payload.copyInto(frame, sizeBytes + 2)
        frame[size - 1] = checksum(frame, size - 1)
        return frame
    }

    /** Takes received bytes and calls [onFrame] with the command and payload of each whole frame whose checksum holds; other bytes are dropped. */
    fun feed(bytes: ByteArray, onFrame: (command: Int, payload: ByteArray) -> Unit) {
        pending += bytes
        while (true) {
            val start = pending.indexOf(START)
            pending = if (start < 0) ByteArray(0) else pending.copyOfRange(start, pending.size)
            if (pending.size <= sizeBytes) return
            var size = 0
            for (i in 1..sizeBytes) size = size shl 8 or (pending[i].toInt() and 0xFF)
            if (size >= sizeBytes + 3 && pending.size < size) return
            val skip = if (size >= sizeBytes + 3 && checksum(pending, size - 1) == pending[size - 1]) {
                onFrame(pending[sizeBytes + 1].toInt() and 0xFF, pending.copyOfRange(sizeBytes + 2, size - 1))
                size
            } else 1
            pending = pending.copyOfRange(skip, pending.size)
        }
    }

    /** The low byte of the sum of the frame's first [count] bytes. */
    private fun checksum(frame: ByteArray, count: Int): Byte = frame.take(count).sumOf { it.toInt() and 0xFF }.toByte()

    companion object {
        private const val START = 0x7E.toByte()
        const val ACK = 0
        const val NACK = 1
        const val GET_INFO = 21
        const val MY_INFO = 22
        const val START_ACQUISITION = 0x27
    }
}

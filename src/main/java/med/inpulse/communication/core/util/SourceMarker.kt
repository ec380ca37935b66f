package med.inpulse.communication.core.util

import okio.Buffer
import okio.BufferedSource
import okio.Okio
import okio.Source
import okio.Timeout

/**
 * Reads [source] through [source()][source] and lets the reader go back: [mark] returns the position
 * of the next byte, [reset] makes the next read start at a marked position again.
 * A position stays valid until two newer marks are made, however many bytes are read after it.
 */
class SourceMarker(source: Source) {
    private val markSource = MarkSource(source)
    private val userBuffer: BufferedSource = Okio.buffer(markSource)

    fun source(): BufferedSource = userBuffer

    /** @param readLimit how far the reader expects to read before a reset; the kept bytes are not limited to it */
    @Suppress("UNUSED_PARAMETER")
    fun mark(readLimit: Long): Long = markSource.mark(markSource.position - userBuffer.buffer().size())

    fun reset(position: Long) {
        markSource.reset(position)
        userBuffer.buffer().clear()
    }

    /** Keeps every byte read from the previous mark on, and replays them after a reset. */
    private class MarkSource(private val source: Source) : Source {
        private val history = Buffer()
        private var historyStart = 0L
        private var lastMark = -1L
        var position = 0L
            private set

        fun mark(userPosition: Long): Long {
            val keepFrom = if (lastMark in 0..userPosition) lastMark else userPosition
            history.skip(keepFrom - historyStart)
            historyStart = keepFrom
            lastMark = userPosition
            return userPosition
        }

        fun reset(position: Long) {
            require(position in historyStart..historyStart + history.size()) { "position $position is no longer marked" }
            this.position = position
        }

        override fun read(sink: Buffer, byteCount: Long): Long {
            val end = historyStart + history.size()
            val count = if (position < end) {
                minOf(byteCount, end - position)
            } else {
                source.read(history, byteCount).also { if (it == -1L) return -1L }
            }
            history.copyTo(sink, position - historyStart, count)
            position += count
            return count
        }

        override fun timeout(): Timeout = source.timeout()

        override fun close() = source.close()
    }
}

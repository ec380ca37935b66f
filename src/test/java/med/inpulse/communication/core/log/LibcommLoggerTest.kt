/*
 * Puts a recording logger into the shared libcommLogger and makes an IOOperator read throw. It
 * then checks which levels of the failure's messages pass the recorder's level.
 */
package med.inpulse.communication.core.log

import java.io.IOException
import med.inpulse.communication.core.io.IOOperator
import okio.Buffer
import okio.Timeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import vet.inpulse.shared.general.log.LogLevel
import vet.inpulse.shared.general.log.LoggerInterface

class LibcommLoggerTest {
    private class Recorder(override val level: Int) : LoggerInterface {
        val got = mutableListOf<Pair<LogLevel, Throwable?>>()
        override fun log(level: LogLevel, tag: String, throwable: Throwable?, message: String) {
            // Only messages about the failure count, so other log lines cannot change the expected
            // lists.
            if ("unplugged" in message) got += level to throwable
        }
    }

    private class FailingIO : IOOperator() {
        /**
         * Every read throws, so read must pass the IOException on after logging it.
         */
        override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long = throw IOException("unplugged")
        override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {}
        override fun open() = true
        override fun close() {}
        override fun isOpened() = true
        override fun getInterface() = Interface.USB
        override fun flush() {}
        override fun timeout() = Timeout.NONE
    }

    @Test
    fun callerLoggerGetsMessagesAtOrAboveItsLevel() {
        try {
            // At DEBUG both a debug and a warning message are expected, at WARNING only the
            // warning.
            for ((level, expected) in listOf(LogLevel.DEBUG to listOf(LogLevel.DEBUG, LogLevel.WARNING), LogLevel.WARNING to listOf(LogLevel.WARNING))) {
                val recorder = Recorder(level.value)
                libcommLogger.logger = recorder
                val error = assertThrows<IOException> { FailingIO().read(Buffer(), 1) }
                assertEquals(expected, recorder.got.map { it.first })
                // The last message, the warning, must carry the very exception that read threw.
                assertEquals(error, recorder.got.last().second)
            }
        } finally {
            // Restores NoLogger so later tests do not log into a stale recorder.
            libcommLogger.logger = LoggerInterface.NoLogger
        }
    }
}

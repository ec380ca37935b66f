/*
 * Runs a protocol session over an IO channel as an Observable. A dedicated reader thread opens the
 * channel, starts the writer on a second thread, emits true once open (or false if opening fails),
 * then blocks reading. Ending the read, an exception or disposal all route through finish, which
 * closes the channel, passes on any error and stops both threads.
 */
package med.inpulse.communication.core.device

import io.reactivex.Observable
import med.inpulse.communication.core.CommException
import med.inpulse.communication.core.io.IOOperator
import med.inpulse.communication.core.log.libcommLogger
import med.inpulse.communication.core.protocol.Protocol
import okio.Okio
import okio.Source
import java.util.concurrent.Executors

private const val tag = "Protocol.start"

fun Protocol.start(
    io: IOOperator
): Observable<Boolean> {
    return Observable.create { emitter ->
        libcommLogger.d(tag) { "configuring reader/writer" }
        // Daemon threads do not keep the JVM running after the session ends.
        val reader = Executors.newSingleThreadExecutor { r ->
            Thread(r).apply {
                name = "ReaderThread"
                isDaemon = true
            }
        }
        val writer = Executors.newSingleThreadExecutor { r ->
            Thread(r).apply {
                name = "WriterThread"
                isDaemon = true
            }
        }

        // Disposal and a reader failure can each call this, so it may run more than once.
        fun finish(ex: Throwable? = null) {
            try {
                libcommLogger.d(tag) { "finish() called with ${ex?.message}.  Emitter is disposed? ${emitter.isDisposed}" }
                io.close()
                if (ex != null && !emitter.isDisposed) {
                    libcommLogger.d(tag) { "trying to downstream error" }
                    emitter.tryOnError(ex)
                }
            } finally {
                disposeAllSubscriptions()
                reader.shutdownNow()
                writer.shutdownNow()
            }
        }
        emitter.setCancellable{ finish() }
        reader.submit {
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            try {
                libcommLogger.d(tag) { "opening io" }
                startProcessingPackets()
                if (io.open()) {
                    writer.submit { startWriter(io) }
                    emitter.onNext(true)
                    // Blocks until the source is exhausted or throws; the cast requires io to also
                    // be an okio Source.
                    startReader(Okio.buffer(io as Source))
                    // A normal end of stream is still reported downstream as an error unless the
                    // subscriber already disposed.
                    if (!emitter.isDisposed) finish(CommException("Source is exhausted"))
                } else {
                    emitter.onNext(false)
                }
            } catch (ex: Exception) {
                libcommLogger.w(tag) {"exception on io reader caused by: ${ex.message}.  Calling finish()"}
                finish(ex)
            }
        }
    }
}

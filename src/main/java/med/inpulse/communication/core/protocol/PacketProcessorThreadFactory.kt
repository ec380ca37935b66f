package med.inpulse.communication.core.protocol

import java.util.concurrent.ThreadFactory

/** The thread of a protocol's packet processor. */
internal object PacketProcessorThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(r).apply {
        name = "PacketProcessorThread"
        // A daemon thread, so a running packet processor never keeps the JVM from exiting.
        isDaemon = true
    }
}

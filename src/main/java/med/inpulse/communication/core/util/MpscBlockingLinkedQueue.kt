/*
 * Wraps a lock-free multi-producer queue with a counting semaphore so that consumers block until
 * an element is offered.
 */
package med.inpulse.communication.core.util

import io.reactivex.internal.fuseable.SimplePlainQueue
import io.reactivex.internal.queue.MpscLinkedQueue

import java.util.concurrent.Semaphore

class MpscBlockingLinkedQueue<T : Any> : SimplePlainQueue<T> {

    private val queue = MpscLinkedQueue<T>()
    /**
     * There is one permit per queued element. Fairness hands permits to waiting pollers in arrival
     * order.
     */
    val available = Semaphore(0, true)

    override fun offer(value: T): Boolean {
        queue.offer(value)
        available.release()
        return true
    }

    override fun offer(v1: T, v2: T): Boolean {
        queue.offer(v1, v2)
        // Two elements are queued, so two permits are released.
        available.release(2)
        return true
    }

    override fun poll(): T? {
        // Blocks until an offer has released a permit, so poll only returns after an element was
        // added.
        available.acquire()
        return queue.poll()
    }

    override fun isEmpty(): Boolean {
        return queue.isEmpty
    }

    override fun clear() {
        available.drainPermits()
        queue.clear()
    }
}

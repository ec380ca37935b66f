/*
 * Checks the util helpers one per test on small inputs whose expected results are worked out by
 * hand, from lead formulas and thermistor counts to the timing of a blocking poll and the number
 * of retry subscriptions.
 */
package med.inpulse.communication.core.util

import io.reactivex.Single
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import med.inpulse.communication.core.CommException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.assertTimeoutPreemptively

class UtilTest {
    @Test
    fun leadsFromEightAndThreeChannels() {
        // D1 = 1, D2 = 3: D3 = D2 - D1, aVR = -(D1 + D2) / 2, aVL = D1 - D2 / 2, aVF = D2 - D1 / 2
        val limbs = listOf(1f, 3f, 2f, -2f, -0.5f, 2.5f)
        val dest = FloatArray(12) { 99f }
        // Eight channels are D1, D2 and six chest leads, which land in slots 6 to 11 after the six
        // limb leads.
        EcgLeadCalculation.calculateAllOtherLeads(dest, floatArrayOf(1f, 3f, 10f, 11f, 12f, 13f, 14f, 15f))
        assertEquals(limbs + listOf(10f, 11f, 12f, 13f, 14f, 15f), dest.toList())
        EcgLeadCalculation.calculateAllOtherLeads(dest, floatArrayOf(1f, 3f, 7f))
        assertEquals(limbs + listOf(0f, 0f, 0f, 0f, 0f, 7f), dest.toList())
        assertThrows<IllegalArgumentException> { EcgLeadCalculation.calculateAllOtherLeads(FloatArray(11), dest) }
    }

    @Test
    fun thermistorToDegreesAndReferenceSwitch() {
        // YSI 400 thermistor: 2252 ohm at 25 C; a count is 2 * Vref / 2^16 * 10 kohm
        val calc = TemperatureCalculator()
        assertEquals(25f, calc.calculateSteinhartEquation(7379), 0.05f) // 7379 * 0.30518 ohm
        calc.updateTemperatureCoefficient(11999, 11999) // both below 12000: Vref 2
        assertEquals(25f, calc.calculateSteinhartEquation(3690), 0.05f) // 3690 * 0.61035 ohm
        // One input at 12000 switches the reference back to 1, the 0.30518 ohm scale, so 7379
        // counts again read 25 C.
        calc.updateTemperatureCoefficient(12000, 0)
        assertEquals(25f, calc.calculateSteinhartEquation(7379), 0.05f)
    }

    @Test
    fun limitedStateKeepsLastValueInLimits() {
        val s = LimitedStateFloat(-1f, 1f)
        // Traced: 5 is out of [-1, 1], so the initial 0 stays; 0.5 is taken; 1.5 keeps 0.5; -1 is
        // taken because the bounds are inclusive; -1.01 keeps -1.
        assertEquals(listOf(0f, 0.5f, 0.5f, -1f, -1f), listOf(5f, 0.5f, 1.5f, -1f, -1.01f).map { s.getValue(it) })
    }

    @Test
    fun circularBufferReusesItsObjects() {
        var made = 0
        val buffer = object : CircularBuffer<Any>(2) {
            override fun newObject() = Any().also { made++ }
        }
        val got = List(5) { buffer.obtain() }
        assertEquals(2, made)
        assertNotSame(got[0], got[1])
        // Five obtains make only two objects, handed out in turn: the third and fifth are the
        // first object, and the fourth is the second.
        assertEquals(listOf(got[0], got[1], got[0]), got.drop(2))
    }

    @Test
    fun queuePollBlocksUntilOffer() {
        val queue = MpscBlockingLinkedQueue<String>()
        queue.offer("a", "b")
        assertEquals(listOf("a", "b"), listOf(queue.poll(), queue.poll()))
        val t0 = System.nanoTime()
        Thread { Thread.sleep(200); queue.offer("c") }.start()
        assertEquals("c", assertTimeoutPreemptively(Duration.ofSeconds(5)) { queue.poll() })
        // The poll must block until the other thread offers after 200 ms; the 150 ms threshold
        // allows for timer slack.
        assertTrue(System.nanoTime() - t0 >= 150_000_000)
    }

    @Test
    fun hexAndListContains() {
        val bytes = byteArrayOf(0x0A, -1, 0x7E)
        assertEquals("[0A FF 7E ]", printHex(bytes))
        assertEquals("[FF 7E ]", printHex(bytes, 1, 2))
        assertTrue("WT11 iWRAP".contains(listOf("BT900", "wrap"), ignoreCase = true))
        assertFalse("WT11 iWRAP".contains(listOf("BT900", "wrap")))
    }

    @Test
    fun timeoutAndRetryWrapsErrorAfterRetries() {
        val subscriptions = AtomicInteger()
        Single.never<Int>().doOnSubscribe { subscriptions.incrementAndGet() }
            .timeoutAndRetry("no answer", 50, 2).test().awaitDone(5, TimeUnit.SECONDS)
            .assertError { it is CommException && it.message == "no answer" && it.cause is TimeoutException }
        // With timeout 50 and 2 retries, the first subscription and two retries make three. The
        // timeout is then wrapped in a CommException carrying the given message.
        assertEquals(3, subscriptions.get())
        val calls = AtomicInteger()
        // Errors other than a timeout are retried too: two IOExceptions, then the third call gives
        // 7.
        Single.fromCallable { if (calls.incrementAndGet() < 3) throw IOException() else 7 }
            .timeoutAndRetry("no answer", 300, 2).test().awaitDone(5, TimeUnit.SECONDS).assertValue(7)
    }
}

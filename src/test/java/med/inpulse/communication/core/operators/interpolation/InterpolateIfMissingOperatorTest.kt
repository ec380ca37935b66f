/*
 * Runs the InCardio and ECG/PPG interpolation operators over short hand-built packet streams. A
 * gap of fewer missing packets than the trigger count is filled with packets whose samples step
 * linearly from the last sample before the gap to the first sample after it. A gap of at least
 * that count is passed over, and a packet whose id repeats or goes back is dropped. The missing
 * samples of both kinds of gap are added to the lost counter.
 */
package med.inpulse.communication.core.operators.interpolation

import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.incardio.InCardioData
import med.inpulse.communication.core.protocol.packet.payload.incardio.InCardioDevicePacket
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgData
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgPpgPacket
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorPpgData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InterpolateIfMissingOperatorTest {
    // two samples a packet, sample ids following the packet id
    private fun ic(id: Int, a: Float = 0f, b: Float = 0f) =
        Packet(0, InCardioDevicePacket(id, List(2) { InCardioData(id * 2 + it, floatArrayOf(a, b)) }))

    private fun ep(id: Int, ecg: Float = 0f, red: Float = 0f, ir: Float = 0f) = Packet(0, MonitorEcgPpgPacket(id,
        List(2) { MonitorEcgData(id * 2 + it, floatArrayOf(ecg)) }, listOf(MonitorPpgData(id, red, ir))))

    @Test
    fun inCardioFillsGapBelowTriggerCountsGapAtTriggerDropsOldIds() {
        val lost = AtomicInteger()
        // With trigger 3, the jump from 1 to 4 misses two packets and is filled, while the jump
        // from 4 to 8 misses three and is not.
        val out = Observable.just(ic(0), ic(1, 0f, 10f), ic(4, 10f, 0f), ic(4), ic(3), ic(8))
            .lift(InCardioInterpolateIfMissingOperator(lost, 3)).test().values()
        assertEquals(listOf(0, 1, 2, 3, 4, 8), out.map { it.packetId })
        // 4 samples lost between (0,10) and (10,0): steps of 10/5
        assertEquals(listOf(4 to listOf(2f, 8f), 5 to listOf(4f, 6f), 6 to listOf(6f, 4f), 7 to listOf(8f, 2f)),
            out.subList(2, 4).flatMap { it.samples }.map { it.sampleId to it.leadList.toList() })
        assertEquals(2 * 2 + 3 * 2, lost.get())
    }

    @Test
    fun ecgPpgFillsGapBelowTriggerCountsGapAtTriggerDropsOldIds() {
        val lost = AtomicInteger()
        val out = Observable.just(ep(0), ep(1, 0f, 0f, 10f), ep(3, 6f, 3f, 4f), ep(3), ep(2), ep(6))
            .lift(EcgPpgInterpolateIfMissingOperator(lost, 2)).test().values()
        assertEquals(listOf(0, 1, 2, 3, 6), out.map { it.packetId })
        assertEquals(listOf(4 to 2f, 5 to 4f), out[2].ecg.map { it.sampleId to it.leadList[0] })
        // PPG has one sample per packet, numbered as the packet, so PPG 2 lies halfway between
        // packets 1 and 3: red 1.5, infrared 7.
        assertEquals(listOf(MonitorPpgData(2, 1.5f, 7f)), out[2].ppg)
        assertEquals(1 * 2 + 2 * 2, lost.get())
    }
}

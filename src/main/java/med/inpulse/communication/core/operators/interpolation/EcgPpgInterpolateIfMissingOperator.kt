/*
 * Turns a stream of Packets carrying MonitorEcgPpgPacket payloads into a stream of those payloads,
 * filling short gaps in packetId with synthetic packets. Each subscription gets its own Op, which
 * keeps the last real payload and compares each new packetId with it. On a gap, the caller's
 * counter is increased and a warning logged. If the gap is short enough, ECG and PPG samples are
 * interpolated separately and regrouped into packets before the real one is forwarded. Duplicate
 * or older ids are dropped. lastPacket is plain mutable state, so onNext must be called serially,
 * as the Observer contract requires.
 */
package med.inpulse.communication.core.operators.interpolation

import io.reactivex.ObservableOperator
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import med.inpulse.communication.core.log.libcommLogger
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgData
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgPpgPacket
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorPpgData
import org.reactivestreams.Subscription
import vet.inpulse.shared.general.log.LogLevel

/**
 * Tag passed to the missing-packet warning.
 */
private const val tag = "ECG/PPG-Interpolator"

/**
 * lostSamplesCounter belongs to the caller and is only ever added to. interpolationTrigger is an
 * exclusive upper bound on the number of missing packets that get filled.
 */
class EcgPpgInterpolateIfMissingOperator(private val lostSamplesCounter: AtomicInteger, private val interpolationTrigger: Int) : ObservableOperator<MonitorEcgPpgPacket, Packet> {
    override fun apply(observer: Observer<in MonitorEcgPpgPacket>): Observer<in Packet> =
        Op(observer, interpolationTrigger, lostSamplesCounter)

    /**
     * onSubscribe hands the upstream Disposable straight to the child, so disposal bypasses this
     * Op. The Subscription methods request and cancel are empty.
     */
    private class Op(
        private val child: Observer<in MonitorEcgPpgPacket>,
        private val interpolationLimit: Int,
        private val lostSamplesCounter: AtomicInteger
    ) : Observer<Packet>, Subscription {
        private val ppgInterpolator = MonitorPpgInterpolator()
        private val ecgInterpolator = MonitorEcgInterpolator()

        // The last real payload received, never a synthetic one; it is null until the first packet
        // arrives.
        private var lastPacket: MonitorEcgPpgPacket? = null

        override fun onSubscribe(d: Disposable) {
            child.onSubscribe(d)
        }

        override fun onNext(packet: Packet) {
            // Any other payload type throws IllegalArgumentException; past this check
            // packet.payload is smart-cast to MonitorEcgPpgPacket.
            require(packet.payload is MonitorEcgPpgPacket)

            // The first packet has nothing to compare against, so it is forwarded unchanged and
            // becomes the reference.
            if (lastPacket == null) {
                lastPacket = packet.payload
                child.onNext(lastPacket!!)
                return
            }
            // Example: last id 10 and new id 14 give a diff of 4, which means 3 packets were lost.
            val packetIdDiff = packet.payload.packetId - lastPacket!!.packetId
            when {
                packetIdDiff > 1 -> {
                    val numPacketsLost = packetIdDiff - 1

                    // Lost packets are rebuilt with the same ECG and PPG sample counts as the last
                    // received packet.
                    val numECGSamplesPerPacket = lastPacket!!.ecg.size
                    val numPPGSamplesPerPacket = lastPacket!!.ppg.size

                    // increments lost samples counter by number of lost packets
                    // multiplied by the amount of samples per packet.
                    // uses atomic integer provided by user by constructor.
                    lostSamplesCounter.addAndGet(numPacketsLost * numECGSamplesPerPacket)
                    // The warning text is only built when the logger's level value is at or below
                    // WARNING.
                    if (libcommLogger.logger.level <= LogLevel.WARNING.value) {
                        libcommLogger.logger.log(
                            LogLevel.WARNING,
                            tag,
                            null,
                            " $numPacketsLost packets missing between ${lastPacket!!.packetId} and ${packet.payload.packetId}!!!"
                        )
                    }

                    // Larger gaps are counted and logged but not filled, and the real packet is
                    // still forwarded below. With a limit of 5, a gap of 4 packets is filled and a
                    // gap of 5 is not.
                    if (numPacketsLost < interpolationLimit) {
                        // recover
                        // calculate number of lost samples and thus, the number of
                        // samples to interpolate.
                        val numECGSamplesLost = numPacketsLost*numECGSamplesPerPacket
                        // The step is (first - last) / (n + 1), so the n points lie evenly between
                        // the two ends. Example: 3 packets of 4 samples give n = 12; a lead going
                        // from 0 to 13 yields 1..12, with sampleId counting up from the last
                        // sample.
                        val ecgSampleList =
                            ecgInterpolator.interpolate(
                                lastBeforeGap = lastPacket!!.ecg.last(),
                                firstAfterGap = packet.payload.ecg.first(),
                                numSamplesLost = numECGSamplesLost).toMutableList()
                        // PPG gets its own per-packet count, because the ECG and PPG sizes can
                        // differ.
                        val numPPGSamplesLost = numPacketsLost*numPPGSamplesPerPacket
                        val ppgSampleList = ppgInterpolator.interpolate(
                            lastBeforeGap = lastPacket!!.ppg.last(),
                            firstAfterGap = packet.payload.ppg.first(),
                            numSamplesLost = numPPGSamplesLost
                        ).toMutableList()

                        // Synthetic packets get ids lastId+1 through lastId+numPacketsLost. Each
                        // one takes the next block of samples off the front of each list, keeping
                        // time order. The ECG list holds exactly numPacketsLost *
                        // numECGSamplesPerPacket entries.
                        for (nP in 1..numPacketsLost) {
                            val ecgSamples = ArrayList<MonitorEcgData>(numECGSamplesPerPacket)
                            repeat(numECGSamplesPerPacket) {
                                ecgSamples.add(ecgSampleList.removeAt(0))
                            }
                            val ppgSamples = ArrayList<MonitorPpgData>(numPPGSamplesPerPacket)
                            repeat(numPPGSamplesPerPacket) {
                                ppgSamples.add(ppgSampleList.removeAt(0))
                            }
                            child.onNext(
                                MonitorEcgPpgPacket(
                                    lastPacket!!.packetId + nP,
                                    ecgSamples,
                                    ppgSamples
                                )
                            )
                        }
                    }
                }
                // A diff of 0 (duplicate) or below (older) drops the packet without touching
                // lastPacket or the counter. A diff of exactly 1 skips both branches.
                packetIdDiff < 1 -> return
            }

            // Reached for in-order packets and after any gap handling, so the real packet always
            // follows its synthetic predecessors.
            child.onNext(packet.payload)

            // Only real packets become the reference, so the next diff is measured from the last
            // received id.
            lastPacket = packet.payload
        }

        override fun onError(e: Throwable) {
            child.onError(e)
        }

        override fun onComplete() {
            child.onComplete()
        }

        // No-op: backpressure requests are ignored.
        override fun request(n: Long) {
            // partial request unsupported!
        }

        // No-op: cancellation goes through the Disposable given in onSubscribe instead.
        override fun cancel() {
            // pass through not supported!
        }
    }
}

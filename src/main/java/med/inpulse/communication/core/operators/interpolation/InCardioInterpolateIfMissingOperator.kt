/*
 * Turns a stream of Packets carrying InCardioDevicePacket payloads into a stream of those
 * payloads, filling short packetId gaps with interpolated samples. Each subscription's Op
 * remembers the last real payload. Gaps add to the caller's counter and log a warning. Gaps below
 * the limit are rebuilt as synthetic packets from InCardioInterpolator, and then the real packet
 * is forwarded. Packets whose id is not above the last are dropped. onNext must be called
 * serially, because lastPacket is unsynchronized.
 */
package med.inpulse.communication.core.operators.interpolation

import io.reactivex.ObservableOperator
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import med.inpulse.communication.core.log.libcommLogger
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.incardio.InCardioData
import med.inpulse.communication.core.protocol.packet.payload.incardio.InCardioDevicePacket
import org.reactivestreams.Subscription
import vet.inpulse.shared.general.log.LogLevel

private const val tag = "InCardio-Interpolator"

/**
 * The caller owns the counter; interpolationTrigger is an exclusive bound on the gaps that get
 * filled.
 */
class InCardioInterpolateIfMissingOperator(
    private val lostSamplesCounter: AtomicInteger,
    private val interpolationTrigger: Int
) : ObservableOperator<InCardioDevicePacket, Packet> {
    override fun apply(observer: Observer<in InCardioDevicePacket>): Observer<in Packet> =
        Op(observer, interpolationTrigger, lostSamplesCounter)

    /**
     * Disposal passes straight from the child to upstream; request and cancel are empty.
     */
    class Op(
        private val child: Observer<in InCardioDevicePacket>,
        private val interpolationLimit: Int,
        private val lostSamplesCounter: AtomicInteger
    ) : Observer<Packet>, Subscription {
        // Only real payloads are stored here; it stays null until the first packet.
        private var lastPacket: InCardioDevicePacket? = null
        private val ecgInterpolator = InCardioInterpolator()

        override fun onSubscribe(d: Disposable) {
            child.onSubscribe(d)
        }

        override fun onNext(packet: Packet) {
            // Other payload types throw IllegalArgumentException; afterwards the payload is
            // smart-cast.
            require(packet.payload is InCardioDevicePacket)

            // The first packet is forwarded as-is and becomes the reference.
            if (lastPacket == null) {
                lastPacket = packet.payload
                child.onNext(lastPacket!!)
                return
            }
            // Example: ids 7 then 9 give a diff of 2, so one packet was lost.
            val packetIdDiff = packet.payload.packetId - lastPacket!!.packetId
            when {
                packetIdDiff > 1 -> {
                    val numPacketsLost = packetIdDiff - 1

                    // Rebuilt packets copy the sample count of the last received packet.
                    val numECGSamplesPerPacket = lastPacket!!.samples.size

                    // increments lost samples counter by number of lost packets
                    // multiplied by the amount of samples per packet.
                    // uses atomic integer provided by user by constructor.
                    lostSamplesCounter.addAndGet(numPacketsLost * numECGSamplesPerPacket)
                    if (libcommLogger.logger.level <= LogLevel.WARNING.value) {
                        libcommLogger.logger.log(
                            LogLevel.WARNING,
                            tag,
                            null,
                            " $numPacketsLost packets missing between ${lastPacket!!.packetId} and ${packet.payload.packetId}!!!"
                        )
                    }

                    // Gaps of interpolationLimit packets or more are only counted and logged; the
                    // real packet is still forwarded.
                    if (numPacketsLost < interpolationLimit) {
                        // recover
                        // calculate number of lost samples and thus, the number of
                        // samples to interpolate.
                        val numECGSamplesLost = numPacketsLost*numECGSamplesPerPacket
                        // Samples are spaced evenly, (first - last) / (n + 1) apart, excluding
                        // both ends, and sampleId increments from the last real sample.
                        val ecgSampleList =
                            ecgInterpolator.interpolate(
                                lastBeforeGap = lastPacket!!.samples.last(),
                                firstAfterGap = packet.payload.samples.first(),
                                numSamplesLost = numECGSamplesLost).toMutableList()

                        // Fills ids lastId+1 onward, taking each packet's samples in order from
                        // the front of the list. The list holds exactly enough samples for all the
                        // packets.
                        for (nP in 1..numPacketsLost) {
                            val ecgSamples = ArrayList<InCardioData>(numECGSamplesPerPacket)
                            repeat(numECGSamplesPerPacket) {
                                ecgSamples.add(ecgSampleList.removeAt(0))
                            }
                            child.onNext(
                                InCardioDevicePacket(
                                    lastPacket!!.packetId + nP,
                                    ecgSamples,
                                )
                            )
                        }
                    }
                }
                // Duplicate or older ids are dropped without updating state.
                packetIdDiff < 1 -> return
            }

            child.onNext(packet.payload)

            // The next gap is measured from this real packet.
            lastPacket = packet.payload
        }

        override fun onError(e: Throwable) {
            child.onError(e)
        }

        override fun onComplete() {
            child.onComplete()
        }

        override fun request(n: Long) {
            // partial request unsupported!
        }

        override fun cancel() {
            // pass through not supported!
        }
    }
}

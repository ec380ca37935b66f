/*
 * Fills a gap of lost PPG samples with points evenly spaced on the straight line between the
 * samples on either side, with red and infrared stepped separately.
 */
package med.inpulse.communication.core.operators.interpolation

import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorPpgData

/**
 * A [DataInterpolator] for [MonitorPpgData]: a straight line between the samples around the gap.
 */
class MonitorPpgInterpolator : DataInterpolator<MonitorPpgData> {
    override fun interpolate(lastBeforeGap: MonitorPpgData, firstAfterGap: MonitorPpgData, numSamplesLost: Int): List<MonitorPpgData> {
        // A gap of n lost samples has n + 1 intervals. For example, red 10 before and 16 after
        // with 2 lost gives a step of 2, samples 12 and 14, and sampleIds before+1 and before+2.
        // With 0 lost, the list is empty.
        val redStep = (firstAfterGap.red - lastBeforeGap.red) / (numSamplesLost + 1)
        val infraredStep = (firstAfterGap.infrared - lastBeforeGap.infrared) / (numSamplesLost + 1)
        return List(numSamplesLost) {
            MonitorPpgData(
                sampleId = lastBeforeGap.sampleId + it + 1,
                red = lastBeforeGap.red + redStep * (it + 1),
                infrared = lastBeforeGap.infrared + infraredStep * (it + 1)
            )
        }
    }
}

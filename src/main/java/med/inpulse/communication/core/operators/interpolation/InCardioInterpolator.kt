/*
 * Plugs InCardioData into the linear lead interpolation. Each new sample copies the previous one,
 * gets sampleId plus one and takes the interpolated leads.
 */
package med.inpulse.communication.core.operators.interpolation

import med.inpulse.communication.core.protocol.packet.payload.incardio.InCardioData

/**
 * An [EcgInterpolator] for [InCardioData].
 */
class InCardioInterpolator : EcgInterpolator<InCardioData>() {
    override fun getDataArray(dataArray: InCardioData): FloatArray = dataArray.leadList

    override fun createInterpolatedSample(previous: InCardioData, array: FloatArray): InCardioData  {
        return previous.copy(sampleId = previous.sampleId + 1, leadList = array)
    }
}

/*
 * Plugs MonitorEcgData into the linear lead interpolation. Each new sample copies the previous
 * one, gets sampleId plus one and takes the interpolated leads.
 */
package med.inpulse.communication.core.operators.interpolation

import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgData

/**
 * An [EcgInterpolator] for [MonitorEcgData].
 */
class MonitorEcgInterpolator : EcgInterpolator<MonitorEcgData>() {
    override fun getDataArray(dataArray: MonitorEcgData): FloatArray = dataArray.leadList

    override fun createInterpolatedSample(previous: MonitorEcgData, array: FloatArray): MonitorEcgData {
        return previous.copy(sampleId = previous.sampleId + 1, leadList = array)
    }
}

/*
 * One sample: its id and one float value per lead.
 */
package med.inpulse.communication.core.protocol.packet.payload.incardio

data class InCardioData(val sampleId: Int, val leadList: FloatArray)

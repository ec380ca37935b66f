/*
 * One ECG sample: its id and one float value per lead.
 */
package med.inpulse.communication.core.protocol.packet.payload.monitor_basic

data class MonitorEcgData(val sampleId: Int, val leadList: FloatArray)

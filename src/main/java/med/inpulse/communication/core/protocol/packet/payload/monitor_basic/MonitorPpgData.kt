/*
 * One PPG sample: its id with its red and infrared values.
 */
package med.inpulse.communication.core.protocol.packet.payload.monitor_basic

data class MonitorPpgData(val sampleId: Int, val red: Float, val infrared: Float)

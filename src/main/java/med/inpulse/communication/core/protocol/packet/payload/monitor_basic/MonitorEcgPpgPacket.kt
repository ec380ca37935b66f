/*
 * Payload holding one packet id with its ECG and PPG samples as separate lists.
 */
package med.inpulse.communication.core.protocol.packet.payload.monitor_basic

import med.inpulse.communication.core.protocol.packet.payload.Payload

data class MonitorEcgPpgPacket(
    val packetId: Int,
    val ecg: List<MonitorEcgData>,
    val ppg: List<MonitorPpgData>
) : Payload

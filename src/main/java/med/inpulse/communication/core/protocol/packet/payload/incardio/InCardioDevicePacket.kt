/*
 * Payload grouping a packet id with its list of samples.
 */
package med.inpulse.communication.core.protocol.packet.payload.incardio

import med.inpulse.communication.core.protocol.packet.payload.Payload

data class InCardioDevicePacket(val packetId: Int, val samples: List<InCardioData>) : Payload

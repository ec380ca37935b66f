/*
 * A command byte with an optional payload; commandArgumentPayload casts it, throwing when the
 * payload is null or another type.
 */
package med.inpulse.communication.core.protocol.packet

import med.inpulse.communication.core.protocol.packet.payload.CommandArgumentData
import med.inpulse.communication.core.protocol.packet.payload.Payload

data class Packet(val command: Byte, val payload: Payload? = null) {
    val commandArgumentPayload: CommandArgumentData
        get() = payload as CommandArgumentData
}

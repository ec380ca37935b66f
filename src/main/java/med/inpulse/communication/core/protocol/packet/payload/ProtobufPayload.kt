/*
 * Payload that is sent as its protobuf message's serialized bytes.
 */
package med.inpulse.communication.core.protocol.packet.payload

import com.google.protobuf.MessageLite

class ProtobufPayload(val message: MessageLite) : Payload {
    override fun serialize(): ByteArray = message.toByteArray()
}

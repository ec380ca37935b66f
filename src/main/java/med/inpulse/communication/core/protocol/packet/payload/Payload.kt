package med.inpulse.communication.core.protocol.packet.payload

interface Payload {
    /** The payload's bytes as they are sent; payloads that are only received have none. */
    fun serialize(): ByteArray = throw UnsupportedOperationException("${javaClass.simpleName} is only received")
}

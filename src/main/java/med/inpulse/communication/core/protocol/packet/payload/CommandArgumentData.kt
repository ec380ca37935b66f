package med.inpulse.communication.core.protocol.packet.payload

/** Raw bytes that follow a command. */
class CommandArgumentData(val bytes: ByteArray) : Payload {
    constructor(byte: Byte) : this(byteArrayOf(byte))

    /** The bytes as text, one character a byte. */
    val asString: String
        get() = String(bytes, Charsets.ISO_8859_1)

    override fun serialize(): ByteArray = bytes
}

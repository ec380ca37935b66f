// Stand-in: a Bluetooth device as a dongle stand-in sees it (found by inquiry, linked over SPP).
package standin

/** A remote Bluetooth device that the dongle stand-ins find by inquiry and link to over SPP. */
interface RemoteDevice {
    /** Its address, upper case with colons, as the dongle reports it. */
    val address: String

    /** Its friendly name. */
    val name: String

    /** An SPP link comes up: the device writes to the dongle through [send] until [disconnect]. false refuses the call. */
    fun connect(send: (ByteArray) -> Unit): Boolean

    /** Bytes that reach the device over the link. */
    fun receive(bytes: ByteArray)

    /** The link is closed. */
    fun disconnect()
}

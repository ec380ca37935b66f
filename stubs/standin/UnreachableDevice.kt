// Stand-in: a Bluetooth device that an inquiry finds but that refuses every SPP call.
package standin

class UnreachableDevice(override val address: String, override val name: String) : RemoteDevice {
    override fun connect(send: (ByteArray) -> Unit) = false

    override fun receive(bytes: ByteArray) {}

    override fun disconnect() {}
}

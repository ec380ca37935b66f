// Stand-in: the Laird BT900 USB Bluetooth dongle: smartBASIC's interactive mode, then the SmartZ application (its commands in SMARTZ.kt).
package standin

/**
 * Starts in smartBASIC's interactive mode (commands end in CR; AT answers "\n00\r", AT+RUN "SmartZ" runs the
 * application, any other text line gets an error line); the SmartZ application then speaks the command set
 * that SMARTZ.kt defines, with one link at a time, and reports [address] as its own.
 */
class Bt900StandIn(
    port: VirtualPort,
    remotes: List<RemoteDevice>,
    val address: String = "00:16:A4:00:00:09",
) : DongleStandIn(port, remotes, '^', 500) {
    private var application = false

    init {
        serve()
    }

    private fun reply(text: String) = write("$text\r\n")

    override fun command(text: String) {
        if (!application) {
            application = text == "AT+RUN \"SmartZ\""
            if (text.equals("AT", true)) write("\n00\r") else if (!application) write("\n01\tE007\r")
            return
        }
        val argument = text.substringAfter(' ', "")
        when (text.substringBefore(' ')) {
            "AT" -> reply("SMARTZ")
            "ADDR" -> reply("ADDR $address")
            "SCAN" -> reply(if (argument == "OFF") text else "ERROR")
            "POWER" -> reply(if (argument.toIntOrNull() != null) text else "ERROR")
            "INQUIRY" -> inquire((argument.toIntOrNull() ?: 1) * 1000L, { "FOUND ${it.address}" }, { "INQUIRY END" })
            "NAME" -> reply(remote(argument)?.let { "NAME ${it.address} \"${it.name}\"" } ?: "NAME ERROR $argument")
            "CALL" -> {
                val remote = remote(argument)
                if (link(remote)) {
                    linked = remote
                    dataMode = true
                    reply("CONNECT ${remote!!.address}")
                } else {
                    reply("NO CARRIER $argument")
                }
            }
            else -> reply("ERROR")
        }
    }

    override fun escaped() {
        val remote = linked ?: return
        if (!dataMode) return
        remote.disconnect()
        linked = null
        dataMode = false
        reply("NO CARRIER ${remote.address}")
    }

    override fun close() {
        synchronized(this) { linked?.disconnect() }
        super.close()
    }

    override fun toString() = "BT900 dongle $address (smartBASIC interactive mode, then SmartZ), ${finds()}"
}

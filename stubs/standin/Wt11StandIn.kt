// Stand-in: the Bluegiga WT11 USB Bluetooth dongle running iWRAP (command mode, data mode, +++ escape); also the serial side both dongle stand-ins share.
package standin

import java.io.Closeable
import java.io.IOException
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.concurrent.thread

/**
 * A dongle on [port] that finds [remotes] by inquiry: in command mode it takes text lines (lines with bytes
 * that are not printable text are dropped), in data mode bytes pass both ways between the port and [linked].
 * Three [escape] characters with [guardMillis] of silence before and after make [escaped] run.
 */
abstract class DongleStandIn(
    private val port: VirtualPort,
    protected val remotes: List<RemoteDevice>,
    private val escape: Char,
    private val guardMillis: Long,
) : Closeable {
    protected var linked: RemoteDevice? = null
    protected var dataMode = false
    private val line = StringBuilder()
    private var bytesTaken = 0L
    private var lastByteAt = 0L
    private var escapes = 0
    private val timer = Timer(true)

    /** Subclasses call it last in their init. */
    protected fun serve() = thread(isDaemon = true, name = "${javaClass.simpleName} ${port.path}") {
        val buffer = ByteArray(256)
        while (true) {
            val count = try { port.input.read(buffer) } catch (e: IOException) { -1 }
            if (count < 0) break
            synchronized(this) { for (i in 0 until count) take(buffer[i]) }
        }
    }

    private fun take(byte: Byte) {
        val now = System.currentTimeMillis()
        escapes = if (byte.toInt().toChar() == escape && (escapes > 0 || now - lastByteAt >= guardMillis)) escapes + 1 else 0
        lastByteAt = now
        val taken = ++bytesTaken
        if (escapes == 3) {
            escapes = 0
            timer.schedule(guardMillis) {
                synchronized(this@DongleStandIn) {
                    if (bytesTaken == taken) {
                        line.setLength(0)
                        escaped()
                    }
                }
            }
        }
        when {
            dataMode -> linked?.receive(byteArrayOf(byte))
            byte == CR || byte == LF -> {
                val text = line.toString().trim()
                line.setLength(0)
                if (text.isNotEmpty() && text.all { it in ' '..'~' }) command(text)
            }
            else -> line.append((byte.toInt() and 0xFF).toChar())
        }
    }

    /** A text line that came in command mode. */
    protected abstract fun command(text: String)

    /** The escape sequence came. */
    protected abstract fun escaped()

    @Synchronized
    protected fun write(text: String) {
        port.output.write(text.toByteArray())
        port.output.flush()
    }

    /** Pages [remote] and asks it for a link whose bytes reach the port while it is the one in data mode. */
    protected fun link(remote: RemoteDevice?): Boolean {
        Thread.sleep(PAGE_MILLIS)
        return remote != null && remote.connect { bytes ->
            synchronized(this) {
                if (dataMode && linked === remote) {
                    port.output.write(bytes)
                    port.output.flush()
                }
            }
        }
    }

    protected fun remote(address: String) = remotes.find { it.address.equals(address, true) }

    /** Finds the remotes one by one, as [found] lines, and after [millis] ends with the [done] line; shown in command mode only. */
    protected fun inquire(millis: Long, found: (RemoteDevice) -> String, done: (List<RemoteDevice>) -> String) {
        val seen = mutableListOf<RemoteDevice>()
        remotes.forEachIndexed { i, remote ->
            if ((i + 1) * PAGE_MILLIS < millis) timer.schedule((i + 1) * PAGE_MILLIS) { shown { seen += remote; found(remote) } }
        }
        timer.schedule(millis) { shown { done(seen) } }
    }

    private fun shown(line: () -> String) = synchronized(this) {
        val text = line()
        if (!dataMode) write("$text\r\n")
    }

    /** The remotes, for toString. */
    protected fun finds() = "finds " + remotes.joinToString { "${it.address} \"${it.name}\"" }

    override fun close() {
        synchronized(this) { timer.cancel() }
        port.close()
    }

    private companion object {
        const val CR = '\r'.code.toByte()
        const val LF = '\n'.code.toByte()
        const val PAGE_MILLIS = 200L
    }
}

/**
 * iWRAP as the WT11 speaks it: AT, INQUIRY, NAME, CALL, LIST, SELECT, CLOSE and SET BT PAIR *, replies ending in CR LF,
 * addresses in lower case. Several links can be up; the escape sequence toggles between data mode on the selected
 * link and command mode. Pairings are not simulated, so SET BT PAIR * has nothing to forget (no reply, as iWRAP).
 */
class Wt11StandIn(port: VirtualPort, remotes: List<RemoteDevice>) : DongleStandIn(port, remotes, '+', 1000) {
    private val links = mutableMapOf<Int, Pair<RemoteDevice, Long>>()  // link id -> remote, linked at

    init {
        serve()
    }

    private fun reply(text: String) = write("$text\r\n")

    override fun command(text: String) {
        val words = text.split(' ')
        val argument = words.getOrNull(1).orEmpty()
        when (words[0].uppercase()) {
            "AT" -> reply("OK")
            "SET" -> if (!text.equals("SET BT PAIR *", true)) reply("SYNTAX ERROR")
            "INQUIRY" -> inquire((argument.toIntOrNull() ?: 1) * 1280L,
                { "INQUIRY_PARTIAL ${it.address.lowercase()} $DEVICE_CLASS" },
                { seen -> (listOf("INQUIRY ${seen.size}") + seen.map { "INQUIRY ${it.address.lowercase()} $DEVICE_CLASS" }).joinToString("\r\n") })
            "NAME" -> reply(remote(argument)?.let { "NAME ${argument.lowercase()} \"${it.name}\"" }
                ?: "NAME ERROR 0x104 ${argument.lowercase()} HCI_ERROR_PAGE_TIMEOUT")
            "CALL" -> call(argument)
            "LIST" -> reply((listOf("LIST ${links.size}") + links.map { (id, link) ->
                val elapsed = (System.currentTimeMillis() - link.second) / 1000
                "LIST $id CONNECTED RFCOMM 667 0 0 $elapsed 8d 8d ${link.first.address.lowercase()} 1 OUTGOING ACTIVE MASTER PLAIN 0"
            }).joinToString("\r\n"))
            "SELECT" -> if (argument.toIntOrNull() in links) select(argument.toInt()) else reply("SYNTAX ERROR")
            "CLOSE" -> links.remove(argument.toIntOrNull())?.let {
                it.first.disconnect()
                if (linked === it.first) linked = null
                reply("NO CARRIER $argument ERROR 0")
            } ?: reply("SYNTAX ERROR")
            else -> reply("SYNTAX ERROR")
        }
    }

    private fun call(address: String) {
        val id = generateSequence(0) { it + 1 }.first { it !in links }
        reply("CALL $id")
        val remote = remote(address)
        if (link(remote)) {
            links[id] = remote!! to System.currentTimeMillis()
            reply("CONNECT $id RFCOMM 1")
            select(id)
        } else {
            reply("NO CARRIER $id ERROR 406 RFC_CONNECTION_FAILED")
        }
    }

    private fun select(id: Int) {
        linked = links.getValue(id).first
        dataMode = true
    }

    override fun escaped() {
        if (dataMode) {
            dataMode = false
            reply("READY.")
        } else if (linked != null) {
            dataMode = true
        }
    }

    override fun close() {
        synchronized(this) { links.values.forEach { it.first.disconnect() } }
        super.close()
    }

    override fun toString() = "WT11 dongle (iWRAP), ${finds()}"

    private companion object {
        const val DEVICE_CLASS = "001f00"
    }
}

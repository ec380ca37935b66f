// Stand-in: a USB serial port, made of a fresh socat pty pair; the project opens /dev/ttyUSB<number>, the stand-in the other end.
package standin

import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path

class VirtualPort(val number: Int) : Closeable {
    val path = "/dev/ttyUSB$number"
    private val peerDir = Files.createTempDirectory("standin-ttyUSB$number")
    private val peer = peerDir.resolve("peer")
    private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$path", "pty,raw,echo=0,link=$peer")
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start()
    private val file: RandomAccessFile
    val input: InputStream
    val output: OutputStream

    init {
        // socat makes the project's link first, then the peer's
        while (!Files.exists(peer)) {
            if (!socat.isAlive) throw IOException("socat ended before $path was made")
            Thread.sleep(10)
        }
        file = RandomAccessFile(peer.toFile(), "rw")
        input = FileInputStream(file.fd)
        output = FileOutputStream(file.fd)
    }

    override fun close() {
        socat.destroy()
        socat.waitFor()
        file.close()
        Files.deleteIfExists(Path.of(path))
        Files.deleteIfExists(peer)
        Files.deleteIfExists(peerDir)
    }
}

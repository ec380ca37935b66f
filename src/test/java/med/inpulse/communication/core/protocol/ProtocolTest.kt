/*
 * Serialises packets with Protocol and reads the bytes back through its reader. The tests cover
 * 1-byte size fields and, for MonitorPlusProtocol, 2-byte ones; protobuf, raw and empty payloads;
 * frames spread over buffer segments; and recovery from stray bytes and a bad checksum. Each test
 * waits in readBack for a set number of published packets.
 */
package med.inpulse.communication.core.protocol

import io.reactivex.observers.TestObserver
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.CommandArgumentData
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.protobuf.TmpSample
import med.inpulse.communication.core.protocol.types.monitor.monitor_plus.MonitorPlusProtocol
import okio.Buffer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProtocolTest {

    /** Reads [bytes] with [protocol]'s reader and returns the packets it publishes. */
    private fun readBack(protocol: Protocol, bytes: ByteArray, count: Int): List<Packet> {
        protocol.startProcessingPackets()
        // The filter accepts every packet, so the observer collects all that the reader publishes.
        // It is subscribed before startReader, so it is already listening when the first frame is
        // read.
        val packets: TestObserver<Packet> = protocol.sendAndFilter(Packet(Protocol.PING)) { true }.test()
        protocol.startReader(Buffer().write(bytes))
        return packets.awaitCount(count).values()
    }

    @Test
    fun `1-byte frames are written and read back, with and without payload`() {
        val protocol = object : Protocol() {}
        val frame = protocol.serialize(Packet(0x27, CommandArgumentData(byteArrayOf(3, 8))))
        // The frame has six bytes: start 0x7E, the size of the whole frame, the command, two
        // payload bytes, and the low byte of the sum of the first five, 126 + 6 + 39 + 3 + 8 =
        // 182.
        assertArrayEquals(byteArrayOf(0x7E, 6, 0x27, 3, 8, (0x7E + 6 + 0x27 + 3 + 8).toByte()), frame)

        val packets = readBack(protocol, frame + protocol.serialize(Packet(Protocol.PONG)), 2)
        assertEquals(listOf<Byte>(0x27, Protocol.PONG), packets.map { it.command })
        assertArrayEquals(byteArrayOf(3, 8), packets[0].commandArgumentPayload.bytes)
        assertEquals(0, packets[1].commandArgumentPayload.bytes.size)
    }

    @Test
    fun `2-byte Monitor Plus frames are written and read back, protobuf and raw payloads`() {
        val protocol = MonitorPlusProtocol()
        val sample = TmpSample.newBuilder().setTemperature(37.5f).build()
        val frame = protocol.serialize(Packet(0x80.toByte(), ProtobufPayload(sample)))
        // After the start byte comes the size as two bytes, high byte first: 0 and then the
        // frame's size, since this frame is shorter than 256 bytes.
        assertEquals(listOf<Byte>(0x7E, 0, frame.size.toByte(), 0x80.toByte()), frame.take(4))

        // a message whose fields all hold their defaults has no bytes
        val empty = protocol.serialize(Packet(0x80.toByte(), ProtobufPayload(TmpSample.getDefaultInstance())))
        val packets = readBack(protocol, frame + protocol.serialize(Packet(Protocol.ACK, CommandArgumentData(0x27))) + empty, 3)
        assertEquals(listOf(0x80.toByte(), Protocol.ACK, 0x80.toByte()), packets.map { it.command })
        assertEquals(sample, (packets[0].payload as ProtobufPayload).message)
        assertArrayEquals(byteArrayOf(0x27), packets[1].commandArgumentPayload.bytes)
        assertEquals(TmpSample.getDefaultInstance(), (packets[2].payload as ProtobufPayload).message)
    }

    @Test
    fun `a payload that crosses the reader's buffer segments is read whole`() {
        val protocol = object : Protocol() {}
        // Each frame is 254 bytes (start, size, command, 250 payload bytes, checksum), and 40 of
        // them make 10160 bytes. That is more than one 8192-byte okio segment, so at least one
        // frame straddles two segments.
        val payloads = List(40) { id -> ByteArray(250) { id.toByte() } }
        val bytes = payloads.map { protocol.serialize(Packet(0x27, CommandArgumentData(it))) }.reduce(ByteArray::plus)
        val packets = readBack(protocol, bytes, 40)
        assertEquals(payloads.map { it.toList() }, packets.map { it.commandArgumentPayload.bytes.toList() })
    }

    @Test
    fun `a frame with a bad checksum is skipped and the reader resynchronises on the next frame`() {
        val protocol = object : Protocol() {}
        val bad = protocol.serialize(Packet(0x27, CommandArgumentData(3)))
        bad[bad.size - 1]++
        val good = protocol.serialize(Packet(Protocol.MY_INFO, CommandArgumentData(5)))

        // "AT\r" holds no 0x7E, so the reader must skip it, then drop the frame whose checksum
        // fails and still read the good one; only the MY_INFO packet is published.
        val packets = readBack(protocol, "AT\r".toByteArray() + bad + good, 1)
        assertEquals(listOf(Protocol.MY_INFO), packets.map { it.command })
        assertArrayEquals(byteArrayOf(5), packets[0].commandArgumentPayload.bytes)
    }
}

/*
 * Frames packets for a byte link and exchanges them with a device. A writer loop drains
 * writerQueue and writes each packet as a frame: start byte, total size, command, payload, then an
 * additive checksum. A reader loop scans a source for the start byte and checks the checksum,
 * rewinding through mark and reset when a frame does not fit. It then pushes decoded packets into
 * a subject. startProcessingPackets must run before the send helpers are subscribed, because they
 * read the stream it sets and otherwise get a CommException error. Each send helper queues its
 * packet at subscription and filters incoming packets for the matching reply.
 */
package med.inpulse.communication.core.protocol

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import med.inpulse.communication.core.CommException
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.CommandArgumentData
import med.inpulse.communication.core.protocol.packet.payload.Payload
import med.inpulse.communication.core.util.MpscBlockingLinkedQueue
import med.inpulse.communication.core.util.SourceMarker
import okio.BufferedSource
import okio.Okio
import okio.Sink
import okio.Source

/**
 * Subclasses change the framing through the open size, offset, header and payload hooks, and
 * attach handlers in connectSubscriptions.
 */
abstract class Protocol {
    /**
     * Packets offered by sendAndFilter wait here until the startWriter loop polls them.
     */
    val writerQueue = MpscBlockingLinkedQueue<Packet>()
    private val _packetStream = PublishSubject.create<Packet>()
    /**
     * Stays null until startProcessingPackets sets it; getPacketStream turns null into an error
     * observable.
     */
    private var packetStream: Observable<Packet>? = null
    private var packetProcessor: ExecutorService? = null
    protected var totalECGSamplesLost: AtomicInteger = AtomicInteger(0)
    protected var totalNIBPSamplesLost: AtomicInteger = AtomicInteger(0)

    var interpolationTrigger: Int = 50
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Never returns, so it occupies the calling thread; clearing first drops packets queued before
     * the writer started.
     */
    fun startWriter(sink: Sink) {
        writerQueue.clear()
        val outputBuffer = Okio.buffer(sink)
        while (true) {
            val polledPacket: Packet? = writerQueue.poll()
            if (polledPacket != null) {
                outputBuffer.write(serialize(polledPacket))
                // Flushing after each packet sends it out at once instead of leaving it in the
                // buffer.
                outputBuffer.flush()
            }
        }
    }

    protected fun getPacketStream(): Observable<Packet> = packetStream
            ?: Observable.error(CommException("PacketStream is null - not initialized"))

    open fun getNumECGSamplesLostOnActiveAcquisition(): Long = totalECGSamplesLost.toLong()

    open fun getNumNIBPSamplesLostOnActiveAcquisition(): Long = totalNIBPSamplesLost.toLong()

    /**
     * clear, unlike dispose, lets the same CompositeDisposable accept subscriptions again on a
     * later startProcessingPackets.
     */
    open fun disposeAllSubscriptions() {
        disposables.clear()
        packetProcessor?.shutdownNow()
    }

    open fun connectSubscriptions(packetStream: Observable<Packet>, disposables: CompositeDisposable) {}
    /**
     * Four bytes of framing: start, size, command and checksum.
     */
    open fun getBytesOverhead(): Int = 4
    /**
     * The payload starts after the start, size and command bytes.
     */
    open fun getDataOffset(): Int = 3
    /**
     * The size byte is read as unsigned, so 0x80 gives 128 rather than -128.
     */
    open fun getMessageSize(buffer: BufferedSource): Int = buffer.readByte().toInt() and 0xFF

    protected open fun fillHeader(packet: ByteArray, command: Byte) {
        packet[0] = STARTBYTE      // start Byte
        // The size counts the whole frame, so a 2-byte payload gives 6.
        packet[1] = packet.size.toByte()    // message Size
        packet[2] = command     // cmd
    }

    /**
     * Sums every byte except the last, wrapping at 256: for 0x7E, 0x04, 0x04 the result is 0x86.
     */
    private fun calcChecksum(serializedPacket: ByteArray): Byte {
        var checkSum = 0.toByte()
        for (i in 0 until serializedPacket.size - 1) {
            checkSum = ((checkSum + serializedPacket[i]) and 0xFF).toByte()
        }
        return checkSum
    }

    /**
     * For a 2-byte payload the array has 6 bytes: header at 0..2, payload at 3..4, checksum at 5.
     */
    open fun serialize(packet: Packet): ByteArray {
        val payload = packet.payload
        val serializedPacket = if (payload != null) {
            val payLoadAsByteArray = payload.serialize()
            val bs = ByteArray(this.getBytesOverhead() + payLoadAsByteArray.size)
            System.arraycopy(payLoadAsByteArray, 0, bs, this.getDataOffset(), payLoadAsByteArray.size)
            bs
        } else {
            ByteArray(this.getBytesOverhead())
        }

        fillHeader(serializedPacket, packet.command)
        // The header is filled first because its bytes are part of the checksum.
        serializedPacket[serializedPacket.size - 1] = calcChecksum(serializedPacket)
        return serializedPacket
    }

    protected open fun deserializePayload(buffer: BufferedSource, messageType: Byte, payloadSize: Int): Payload {
        val bs = ByteArray(payloadSize)
        buffer.readFully(bs)
        return CommandArgumentData(bs)
    }

    /**
     * observeOn hands packets to one executor thread, so handlers run one after another, off the
     * reader thread; connectSubscriptions gets this stream before getPacketStream can return it.
     */
    fun startProcessingPackets() {
        val packetProcessor = Executors.newSingleThreadExecutor(PacketProcessorThreadFactory)
        this.packetProcessor = packetProcessor
        val observable = _packetStream.observeOn(Schedulers.from(packetProcessor))
        connectSubscriptions(observable, disposables)
        packetStream = observable
    }

    /**
     * Blocks the calling thread until the source is exhausted.
     */
    fun startReader(input: Source) {
        val marker = SourceMarker(input)
        val inputBuffer = marker.source()

        while (!inputBuffer.exhausted()) {
            // Read up to get the start byte
            while (true) {
                // okio's readByte throws when the source ends while the loop is still looking for
                // a start byte.
                if (inputBuffer.readByte() == STARTBYTE) break
            }

            // Mark remembers where the start byte is located
            val afterStartByteMark = marker.mark(256)
            // msgSize is the full frame length, header and checksum included.
            val msgSize = this.getMessageSize(inputBuffer)

            // Second attempt. Could be someone sent another *START so let's repeat process
            if (msgSize == 0) {
                marker.reset(afterStartByteMark)
                continue
            }

            val afterSizeMark = marker.mark(256)

            // Options:
            // 1) comm device sent some random Byte == STARTBYTE and then sent only the checksum
            // 2) we got STARTBYTE, then msgSize, then some data of this size and then checksum
            // in case 2) we don't want to read CHECKSUM some middle piece of DATA

            var sum = 0
            // Reads the command and payload only, msgSize minus 3 bytes, so the next byte is the
            // checksum: for msgSize 6 it reads 3 bytes.
            for (i in 0 until msgSize - this.getDataOffset()){
                sum += inputBuffer.readByte()
            }

            // Sums signed bytes as an Int; toByte keeps the low 8 bits, matching calcChecksum's
            // sum modulo 256.
            val calculatedChecksum = (sum + STARTBYTE + msgSize).toByte()
            val expectedChecksum = inputBuffer.readByte()
            val isChecksumValid = calculatedChecksum == expectedChecksum

            if (isChecksumValid) {
                // Rewinds to the command byte so the bytes already summed can be parsed as a
                // packet.
                marker.reset(afterSizeMark)
                val cmd = inputBuffer.readByte()
                // A msgSize of 4 gives an empty payload; sizes 1 to 3 give a negative value and a
                // null payload.
                val payloadSize = msgSize - this.getBytesOverhead()

                val payload = if (payloadSize >= 0) deserializePayload(inputBuffer, cmd, payloadSize) else null
                val packet = Packet(cmd, payload)
                _packetStream.onNext(packet)
                // Consumes the checksum so the next scan starts after this frame.
                inputBuffer.readByte()
            } else {
                // in case checkSum didn't matched then something happened to the format of the message
                // so let's go back to the second Byte from the actual Start byte
                marker.reset(afterStartByteMark)
            }
        }
    }

    /**
     * Completes on the first PONG; there is no timeout here, so it waits until one arrives.
     */
    open fun getPing(): Completable {
        return sendAndFilter(Packet(PING)) { it.command == PONG }.firstOrError().ignoreElement()
    }

    /**
     * Each retry subscribes again and so queues the packet again: attempts 2 allows up to three
     * sends. Once the retries are used up, the timeout error reaches the Maybe.
     */
    open fun sendAndGetResponse(packetToSend: Packet, filter: (Packet) -> Boolean, timeOutMilis: Int, attempts: Int): Maybe<Packet> {
        return sendAndFilter(packetToSend, filter)
                .timeout(timeOutMilis.toLong(), TimeUnit.MILLISECONDS, Schedulers.single())
                .retry(attempts.toLong())
                .firstElement()
    }

    open fun sendAndGetResponse(cmd: Byte, cmdFilter: Byte, timeoutMillis: Int, attempts: Int): Maybe<Packet> {
        return sendAndFilter(cmd, cmdFilter)
                .timeout(timeoutMillis.toLong(), TimeUnit.MILLISECONDS, Schedulers.single())
                .retry(attempts.toLong())
                .firstElement()
    }

    open fun sendAndFilter(cmd: Byte): Observable<Packet> {
        return sendAndFilter(Packet(cmd))
    }

    open fun sendAndFilter(cmd: Byte, cmdFilter: Byte): Observable<Packet> {
        return sendAndFilter(Packet(cmd)) { it.command == cmdFilter }
    }

    /**
     * Matches an ACK or NACK whose first payload byte equals the command sent; take(1) ends the
     * stream after that reply.
     */
    open fun sendAndFilter(packet: Packet): Observable<Packet> {
        return sendAndFilter(packet) {
            if (it.command == ACK || it.command == NACK) {
                val ackOrigin = getAckOrigin(it.payload)
                ackOrigin != null && ackOrigin == packet.command
            } else {
                false
            }
        }.take(1)
    }

    open fun sendAndFilter(packet: Packet, cmdToFilter: Byte): Observable<Packet> {
        return sendAndFilter(packet) { it.command == cmdToFilter }
    }

    /**
     * defer reads the packet stream anew on each subscription, and the packet is queued at each
     * subscription, not when this observable is built.
     */
    fun sendAndFilter(packet: Packet, filter: (Packet) -> Boolean): Observable<Packet> {
        return Observable.defer {
            getPacketStream()
                    .filter(filter)
                    .doOnSubscribe { writerQueue.offer(packet) }
        }
    }

    /**
     * Emits true when a matching ACK arrives. A NACK does not match, so it leads to timeout and
     * retry, and then to an error.
     */
    open fun sendAndCheckAck(message: Byte, timeOutMilis: Int, attempts: Int): Single<Boolean> {
        return sendAndGetResponse(Packet(message), {
            if (it.command == ACK) {
                val ackOrigin = getAckOrigin(it.payload)
                ackOrigin != null && ackOrigin == message
            } else {
                false
            }
        }, timeOutMilis, attempts).isEmpty
                .map { !it }
    }

    protected open fun ifAckCompleteElseError(packet: Packet): Completable {
        return ifAckCompleteElseError(packet, CommException("device answered NACK"))
    }

    protected open fun ifAckCompleteElseError(packet: Packet, error: CommException): Completable {
        return if (packet.command == ACK) Completable.complete() else Completable.error(error)
    }

    /**
     * The acknowledged command is the first payload byte; gives null for other payload types or an
     * empty payload.
     */
    open fun getAckOrigin(ackPayload: Payload?): Byte? {
        return (ackPayload as? CommandArgumentData)?.bytes?.getOrNull(0)
    }

    companion object {
        private const val tag = "Protocol"
        /**
         * ACK has a private setter, while the other codes are read-only vals.
         */
        var ACK = 0.toByte()
            private set
        val NACK = 1.toByte()
        val ASK_CONFIRM: Byte = 2
        val YES_CONFIRM: Byte = 3
        val PING: Byte = 4
        val PONG: Byte = 5
        val GET_INFO: Byte = 21
        val MY_INFO: Byte = 22
        val ASK_MAC: Byte = 48
        val MY_MAC: Byte = 49
        val ASK_BAT_TEMP: Byte = 54
        val MY_BAT_TEMP: Byte = 55
        val ASK_ELECTRODES: Byte = 56
        val MY_ELECTRODES: Byte = 57
        /**
         * Marks the start of each frame for both serialize and startReader.
         */
        val STARTBYTE = 0x7E.toByte()
    }
}

package med.inpulse.communication.core.protocol.types.monitor.monitor_plus

import com.google.protobuf.CodedInputStream
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import med.inpulse.communication.core.CommException
import med.inpulse.communication.core.operators.interpolation.EcgPpgInterpolateIfMissingOperator
import med.inpulse.communication.core.protocol.Protocol
import med.inpulse.communication.core.protocol.packet.Packet
import med.inpulse.communication.core.protocol.packet.payload.CommandArgumentData
import med.inpulse.communication.core.protocol.packet.payload.Payload
import med.inpulse.communication.core.protocol.packet.payload.ProtobufPayload
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgData
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorEcgPpgPacket
import med.inpulse.communication.core.protocol.packet.payload.monitor_basic.MonitorPpgData
import med.inpulse.communication.core.protocol.packet.protobuf.AllNibpMeasurementResults
import med.inpulse.communication.core.protocol.packet.protobuf.BpmSample
import med.inpulse.communication.core.protocol.packet.protobuf.EcgPpgSample
import med.inpulse.communication.core.protocol.packet.protobuf.MyInfo
import med.inpulse.communication.core.protocol.packet.protobuf.Network
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementAdjustment
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementData
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementDataRequest
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementResult
import med.inpulse.communication.core.protocol.packet.protobuf.NibpOscillometrySample
import med.inpulse.communication.core.protocol.packet.protobuf.NibpParameters
import med.inpulse.communication.core.protocol.packet.protobuf.ScanResult
import med.inpulse.communication.core.protocol.packet.protobuf.TmpSample
import med.inpulse.communication.core.util.disposeTo
import okio.BufferedSource

/**
 * A class to handle low-level configuration of the acquisition of devices.
 */
class MonitorPlusProtocol : Protocol() {

    /******************
     * STREAM OBJECTS *
     ******************/

    // ECG and PPG data
    protected val ecgPpgDataStream = PublishSubject.create<MonitorEcgPpgPacket>()
    /**
     * Exposed as a plain Observable over a PublishSubject: hot, with no replay. Observers see only
     * packets published after they subscribe.
     */
    val ecgPpgStream: Observable<MonitorEcgPpgPacket>
        get() = ecgPpgDataStream

    protected val nibpDataStream = PublishSubject.create<NibpOscillometrySample>()
    val NIBPStream: Observable<NibpOscillometrySample>
        get() = nibpDataStream

    protected val temperatureDataStream = PublishSubject.create<TmpSample>()
    val temperatureStream: Observable<TmpSample>
        get() = temperatureDataStream

    protected val bpmDataStream = PublishSubject.create<BpmSample>()
    val bpmStream: Observable<BpmSample>
        get() = bpmDataStream

    /** Publishes the results of NIBP measurements; null until it is set. */
    protected var measurementResultsStream: PublishSubject<NibpMeasurementResult>? = null
    /**
     * Null until connectSubscriptions runs, and a different object after each run. Read it after
     * connecting.
     */
    val nibpResultsStream: Observable<NibpMeasurementResult>?
        get() = measurementResultsStream

    protected var parametersStream: PublishSubject<NibpParameters>? = null
    val nibpParametersStream: Observable<NibpParameters>?
        get() = parametersStream

    /*********
     * OTHER *
     *********/

    override fun getBytesOverhead(): Int = 5

    /**
     * Must match the header laid out by fillHeader: start byte, 2 size bytes, command byte.
     */
    override fun getDataOffset(): Int = 4

    /**
     * 2^16 = 65536 bytes, one more than the largest value the 2-byte size field can express
     * (65535).
     */
    var buffer: ByteArray = ByteArray(2.0.pow(16).toInt())

    /**
     * Writes the 4-byte header: start byte, then the size as 2 bytes big-endian, then the command
     * byte. This is why getDataOffset returns 4. The size is cut to 16 bits, so 70000 is written
     * as 4464 (70000 − 65536). The array must hold at least 4 bytes, or put throws
     * BufferOverflowException.
     */
    fun fillHeader(packet: ByteArray?, size: Int, command: Byte) {
        val bb = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
        bb.put(Protocol.STARTBYTE).putShort(size.toShort()).put(command)
    }

    /**
     * The size field carries the whole array length, header included, not just the payload length.
     */
    override fun fillHeader(packet: ByteArray, command: Byte) = fillHeader(packet, packet.size, command)

    /**
     * Reads the 16-bit size big-endian and unsigned. For example, 0x01 then 0x2C gives 256 + 44 =
     * 300. The `and 0xFF` mask keeps a byte such as 0x80 at 128 instead of sign-extending it to
     * -128.
     */
    override fun getMessageSize(buffer: BufferedSource): Int {
        var size = buffer.readByte().toInt() and 0xFF
        size = size shl 8
        size += buffer.readByte().toInt() and 0xFF
        return size
    }

    /**
     * Deserialize the payload and produces an object which represents it.
     * @param buffer the io buffer of the payload to deserialize
     * @param payloadSize specifies the size of the payload in bytes
     * @return an object representing the payload
     */
    override fun deserializePayload(buffer: BufferedSource, messageType: Byte, payloadSize: Int): Payload {
        // Each branch consumes exactly payloadSize bytes from the source, so the next message
        // starts aligned. Unknown types go to the base class with nothing consumed yet.
        when (messageType) {
            TEMPERATURE_SAMPLE -> {
                val tmpSample =
                    TmpSample.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(tmpSample)
            }
            ECG_PPG_DATA -> {
                // Unlike the other branches, this returns a MonitorEcgPpgPacket rather than a
                // ProtobufPayload. Code that casts every payload to ProtobufPayload must exclude
                // ECG_PPG_DATA.
                val ecgPpgSample = EcgPpgSample.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return MonitorEcgPpgPacket(
                    ecgPpgSample.packetId,
                    ecgPpgSample.ecgList.map { MonitorEcgData(it.sampleId, it.leadsList.toFloatArray()) },
                    ecgPpgSample.ppgList.map { MonitorPpgData(it.sampleId, it.red, it.infrared) })
            }
            BPM_DATA -> {
                val sample = BpmSample.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(sample)
            }
            WIFI_STATUS -> {
                val network = Network.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(network)
            }
            WIFI_SCAN_RESULT -> {
                val result = ScanResult.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(result)
            }
            NIBP_OSCILOMETRY_SAMPLE -> {
                val nibpSample = NibpOscillometrySample.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(nibpSample)
            }
            NIBP_MEASUREMENT_RESULT -> {
                val nibpResult = NibpMeasurementResult.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(nibpResult)
            }
            NIBP_PARAMETERS -> {
                val params = NibpParameters.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(params)
            }
            Protocol.MY_INFO -> {
                val myInfo = MyInfo.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(myInfo)
            }
            NIBP_ALL_MEASUREMENT_RESULTS -> {
                val results = AllNibpMeasurementResults.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(results)
            }
            NIBP_MEASUREMENT_DATA -> {
                val data = NibpMeasurementData.parseFrom(CodedInputStream.newInstance(buffer.readByteArray(payloadSize.toLong()), 0, payloadSize))
                return ProtobufPayload(data)
            }
        }
        return super.deserializePayload(buffer, messageType, payloadSize)
    }

    /**
     * Sends a command to start [ECG][Sensor.ECG],
     * [PPG][Sensor.PPG], [NIBP][Sensor.NIBP] or
     * [Temperature][Sensor.TEMPERATURE] data acquisition remotely.
     * @param ecg_ppg data acquisition for the ECG and PPG sensors
     * @param nibp data acquisition for [Sensor.NIBP] sensor
     * @param temperature data acquisition for [Sensor.TEMPERATURE] sensor
     * @return a [Completable] that sends the command to the device.
     * While the [Completable] is subscribed, if the remote request for data acquisition start
     * is [unsuccessful][Completable.onError], then the [Completable] will notify
     * the [Completable.onError] handler, otherwise the [Completable.onComplete]
     * handler is notified, with no notification being provided.
     */
    fun startAcquisition(ecg_ppg: Boolean, nibp: Boolean, temperature: Boolean): Completable {
        // Bit mask: ECG+PPG sets bits 0 and 1 (0x03), NIBP sets 0x04, temperature sets 0x08. All
        // three give 0x0F; none gives 0x00, which is still sent.
        val mask =
            (if(ecg_ppg) 0x03 else 0x00).or(
                if(nibp) 0x04 else 0x00).or(
                if(temperature) 0x08 else 0x00).toByte()
        val res =
            sendAndFilter(Packet(START_ACQUISITION, CommandArgumentData(mask)))
                .flatMapCompletable { ifAckCompleteElseError(it) }
        // The command is sent only when the returned Completable is subscribed.
        return res
    }

    /**
     * Sends a command and returns a [Maybe] that checks if there's remote request for
     * [Wi-Fi] status.
     * @return a [Maybe] that sends the command to the device.
     * While the [Maybe] is subscribed, if the device acknowledges the request the
     * [Maybe.onSuccess] handler is notified with the [network information][Network],
     * otherwise the [Maybe] completes empty.
     */
    fun getWifiStatus(): Maybe<Network> {
        // A reply other than ACK makes the Maybe complete empty rather than fail. After an ACK it
        // emits the first WIFI_STATUS packet seen. No timeout is applied, so it waits as long as
        // no status packet comes.
        return sendAndFilter(WIFI_STATUS)
            .flatMap { packet: Packet ->
                if (packet.command == Protocol.ACK) {
                    // Status packets are looked for only after the ACK has been received.
                    getPacketStream()
                        .filter(IsWifiStatus)
                        .map(ToNetwork)
                } else {
                    // An empty result here makes firstElement complete without a value, not with
                    // an error.
                    Observable.empty()
                }
            }.firstElement()
    }

    /**
     * Sends a command and returns a [Completable] that checks if there's remote request for
     * add [WiFi network][Network].
     * @param network network credentials: SSID and password (if the network has password)
     * @return a [Completable] that sends the command to the device.
     * While the [Completable] is subscribed, if the device acknowledges the
     * [Wi-Fi network][Network] then the [Completable.onComplete] handler is
     * notified, with no notification being provided, otherwise the [Completable] will notify
     * the [Completable.onError] handler.
     */
    fun addWifiNetwork(network: Network): Completable {
        // If no reply arrives within 30 seconds, onError receives a TimeoutException.
        return sendAndFilter(
            Packet(
                WIFI_ADD_NETWORK,
                ProtobufPayload(network)
            )
        )
            .flatMapCompletable { ifAckCompleteElseError(it) }
            .timeout(30, TimeUnit.SECONDS)
    }

    /**
     * Sends a command and returns a [Completable] that checks if there's remote request for
     * clear the [saved Wi-Fi networks][Network] of the device.
     * @return a [Completable] that sends the command to the device.
     * If the device acknowledges the request the [Completable.onComplete] handler is notified,
     * no notification being provided, otherwise the [Completable] notifies the
     * [Completable.onError] handler.
     */
    fun resetWifiNetworks(): Completable {
        // Any reply other than ACK is reported through onError.
        return sendAndFilter(WIFI_RESET_NETWORKS)
            .flatMapCompletable { ifAckCompleteElseError(it) }
    }

    /**
     * Sends a command and returns a [Single] that checks if there's remote request for
     * start [Wi-Fi] scan.
     * @return a [Single] that creates the request for the sent command and notifies the
     * `observer` with the [scan result of Wi-Fi networks][ScanResult] if the scan of
     * available [Wi-Fi networks][ScanResult] was successful otherwise with the received
     * error (if one occurred).
     */
    fun startWifiScan(): Single<ScanResult> {
        // The 45-second timeout covers both the ACK and the scan result. If it elapses, the Single
        // fails with a TimeoutException. A non-ACK reply fails it with CommException.
        return sendAndFilter(WIFI_SCAN)
            .flatMap { packet: Packet ->
                if (packet.command == Protocol.ACK) {
                    getPacketStream()
                        .filter(IsWifiScanResult)
                        .map(ToScanResult)
                } else {
                    // Ending the inner stream with an error makes firstOrError fail with this
                    // CommException.
                    Observable.error(CommException("could not start wifi scan"))
                }
            }.timeout(45, TimeUnit.SECONDS).firstOrError()
    }

    /**
     * Sends a command and returns a [Single] that checks if there's remote request for
     * get all measurement results saved in the sensor of the monitor.
     * @return a [Single] that creates the request for the sent command and notifies the
     * `observer` with the [all the NIBP hardware results][AllNibpMeasurementResults] if the request
     * was successful otherwise with the received error (if one occurred).
     */
    fun askAllNibpMeasurementResults(): Single<AllNibpMeasurementResults> {
        // Succeeds with the first NIBP_ALL_MEASUREMENT_RESULTS packet. No timeout is applied here.
        return sendAndFilter(NIBP_ASK_ALL_MEASUREMENT_RESULTS, NIBP_ALL_MEASUREMENT_RESULTS)
            .map(ToAllNibpMeasurementResults)
            .firstOrError()
    }

    /**
     * Sends a command and returns a [Completable] that checks if there's remote request for
     * change the value of a measurement.
     * @param measurementAdjustment the new value of a measurement
     * @return a [Completable] that sends the command to the device.
     * While the [Completable] is subscribed, if the hardware result is adjusted successfully
     * then the [Completable.onComplete], no notification being provided, otherwise the
     * [Completable] notifies the [Completable.onError] handler.
     */
    fun adjustNibpMeasurementResult(measurementAdjustment: NibpMeasurementAdjustment): Completable {
        // Completes on the first NIBP_MEASUREMENT_RESULT whose measurementID equals the
        // adjustment's. Results for other measurements are skipped. The result's contents are
        // discarded by ignoreElement.
        return sendAndFilter(
            Packet(NIBP_MEASUREMENT_ADJUSTMENT, ProtobufPayload(measurementAdjustment)),
            IsResultOfAdjustment(measurementAdjustment))
            .firstOrError()
            .ignoreElement()
    }

    /**
     * Sends a command and returns a [Completable] that checks if there's remote request for
     * set the NIBP parameters of the device.
     * @return a [Completable] that sends the command to the device.
     * While the [Completable] is subscribed, if the monitor was well configured to the new
     * parameters (there is a [response][NibpParameters] from the device)
     * then the [Completable.onComplete], no notification being provided, otherwise the
     * [Completable] notifies the [Completable.onError] handler.
     */
    fun setNibpParameters(parameters: NibpParameters?): Completable {
        // A null argument throws NullPointerException here, when the call is made, before any
        // Completable exists. Completion only needs any NIBP_PARAMETERS reply, whatever values it
        // holds.
        return sendAndFilter(
            Packet(NIBP_SET_PARAMETERS, ProtobufPayload(parameters!!)),
            NIBP_PARAMETERS)
            .firstOrError()
            .ignoreElement()
    }

    /**
     * Sends a command and returns a [Completable] that checks if there's remote request for
     * a [new NIBP][NibpMeasurementResult] measurement.
     * @return a [Completable] that sends the command to the device.
     *
     * While the [Completable] is subscribed, if the request for new NIBP measurement was
     * [successful][Completable.onComplete] the result is published on
     * [nibpResultsStream], otherwise
     * the [Completable.onError] handler is notified.
     */
    fun requestNewMeasurement(): Completable {
        // Completing means only that the device acknowledged. The measurement itself arrives later
        // through nibpResultsStream.
        return sendAndFilter(NIBP_REQUEST_NEW_MEASUREMENT)
            .flatMapCompletable { ifAckCompleteElseError(it) }
    }

    /**
     * Sends a command and returns a [Single] that checks if there's remote request for
     * get current NIBP parameters.
     * @return a [Single] that sends the command to the device.
     * While the [Single] is subscribed, if the request was successful it emits the
     * [parameters][NibpParameters] sent by the device, otherwise the
     * [Single] notifies [Single.onError] with the received error.
     */
    fun askNibpParameters(): Single<NibpParameters> {
        // Succeeds with the first NIBP_PARAMETERS packet after sending, without checking it
        // against any earlier request.
        return sendAndFilter(NIBP_ASK_PARAMETERS, NIBP_PARAMETERS)
            .map(ToNibpParameters)
            .firstOrError()
    }

    /**
     * Sends a command and returns an [Observable] that checks if there's remote request for
     * get NIBP hardware measurements.
     * @return an [Observable] that creates the request for the sent command and notifies the `observer`
     * with the [NIBP measurement data][NibpMeasurementData] matching the request
     * if the operation was successful, otherwise with the received error.
     */
    fun askNibpMeasurementData(nibpDataRequest: NibpMeasurementDataRequest): Observable<NibpMeasurementData> {
        // No first or take is applied, so every chunk whose measurementID and chunkID both match
        // the request is emitted. Chunks for other requests are dropped.
        return sendAndFilter(Packet(NIBP_ASK_MEASUREMENT_DATA, ProtobufPayload(nibpDataRequest)), NIBP_MEASUREMENT_DATA)
            .map(ToNibpMeasurementData)
            .filter(MatchesDataRequest(nibpDataRequest))
    }

    /**
     * Connects the data subscriptions of this protocol.
     *
     * @param packetStream A passthrough [Observable] containing every packet received from the platform
     * @param disposables A [CompositeDisposable] that receives every subscription connected to the packetStream
     */
    override fun connectSubscriptions(packetStream: Observable<Packet>, disposables: CompositeDisposable) {
        // New subjects are created on every call, replacing the previous ones. Observers taken
        // from nibpResultsStream or nibpParametersStream before this call stay on the old subjects
        // and receive nothing further.
        measurementResultsStream = PublishSubject.create()
        parametersStream = PublishSubject.create()

        // Map and publish each ECGPPG sample
        packetStream
            .filter(IsEcgPpgData)
            // Interpolate lost packets
            .lift(EcgPpgInterpolateIfMissingOperator(totalECGSamplesLost, interpolationTrigger))
            //Send sample to the stream
            .subscribe { ecgSample: MonitorEcgPpgPacket -> this.ecgPpgDataStream.onNext(ecgSample) }.disposeTo(disposables)



        //Map and publish each NIBP sample
        packetStream
            .filter(IsNibpOscillometrySample)
            .subscribe { packet: Packet ->
                val oscillometry: NibpOscillometrySample =
                    (packet.payload as ProtobufPayload).message as NibpOscillometrySample
                // Each decoded sample is forwarded unchanged; the cast assumes the payload came
                // from deserializePayload for this command.
                this.nibpDataStream.onNext(oscillometry)
            }.disposeTo(disposables)

        //Map and publish each temperature sample
        packetStream
            .filter(IsTemperatureSample)
            .subscribe { packet: Packet ->
                val temperature: TmpSample =
                    (packet.payload as ProtobufPayload).message as TmpSample
                this.temperatureDataStream.onNext(temperature)
            }.disposeTo(disposables)


        //Map and publish each BPM sample
        packetStream
            .filter(IsBpmData)
            .subscribe { packet: Packet ->
                val bpm: BpmSample =
                    (packet.payload as ProtobufPayload).message as BpmSample
                this.bpmDataStream.onNext(bpm)
            }.disposeTo(disposables)

        //Map and publish each result of NIBP measurement
        packetStream
            .filter(IsNibpMeasurementResult)
            .subscribe { packet: Packet ->
                val nibpResult: NibpMeasurementResult =
                    (packet.payload as ProtobufPayload).message as NibpMeasurementResult
                // The `!!` holds because the subject is assigned at the start of this method,
                // before any packet can arrive here.
                measurementResultsStream!!.onNext(nibpResult)
            }.disposeTo(disposables)

        //Map and publish each NIBP parameters packet
        packetStream
            .filter(IsNibpParameters)
            .subscribe { packet: Packet ->
                val parameters: NibpParameters =
                    (packet.payload as ProtobufPayload).message as NibpParameters
                parametersStream!!.onNext(parameters)
            }.disposeTo(disposables)


    }

    /**
     * Matches on the command byte alone; the payload type is not checked.
     */
    private object IsWifiStatus : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == WIFI_STATUS
        }
    }

    private object ToNetwork : Function<Packet, Network> {

        override fun apply(packet: Packet): Network {
            // Throws ClassCastException if the payload is not a ProtobufPayload or holds a
            // different message. Only use it after filtering on WIFI_STATUS.
            val payload = packet.payload as ProtobufPayload
            return payload.message as Network
        }
    }

    private object IsWifiScanResult : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == WIFI_SCAN_RESULT
        }
    }

    private object ToScanResult : Function<Packet, ScanResult> {

        override fun apply(packet: Packet): ScanResult {
            val payload = packet.payload as ProtobufPayload
            return payload.message as ScanResult
        }
    }

    private object ToAllNibpMeasurementResults : Function<Packet, AllNibpMeasurementResults> {

        override fun apply(packet: Packet): AllNibpMeasurementResults {
            val payload = packet.payload as ProtobufPayload
            return payload.message as AllNibpMeasurementResults
        }
    }

    /**
     * Written as a Kotlin function type rather than a Predicate, unlike the other filters. It
     * needs both the result command and a matching measurementID.
     */
    private class IsResultOfAdjustment(private val measurementAdjustment: NibpMeasurementAdjustment): (Packet) -> Boolean {

        override fun invoke(packet: Packet): Boolean {
            if (packet.command == NIBP_MEASUREMENT_RESULT) {
                val payload = packet.payload as ProtobufPayload
                val message = payload.message as NibpMeasurementResult
                // IDs are compared by equality only. Two pending adjustments with the same ID
                // would both complete on one result.
                if (message.measurementID == measurementAdjustment.measurementID)
                    return true
            }
            return false
        }
    }

    private object ToNibpParameters : Function<Packet, NibpParameters> {

        override fun apply(packet: Packet): NibpParameters {
            val payload = packet.payload as ProtobufPayload
            return payload.message as NibpParameters
        }
    }

    private object ToNibpMeasurementData : Function<Packet, NibpMeasurementData> {

        override fun apply(packet: Packet): NibpMeasurementData {
            val payload = packet.payload as ProtobufPayload
            return payload.message as NibpMeasurementData
        }
    }

    private class MatchesDataRequest(private val nibpDataRequest: NibpMeasurementDataRequest) : Predicate<NibpMeasurementData> {

        override fun test(data: NibpMeasurementData): Boolean {
            // Both IDs must match. The same chunkID from a different measurement is rejected.
            return data.measurementID == nibpDataRequest.measurementID && data.chunkID == nibpDataRequest.chunkID
        }
    }

    /**
     * Packets with this command carry a MonitorEcgPpgPacket payload, not a ProtobufPayload.
     */
    private object IsEcgPpgData : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == ECG_PPG_DATA
        }
    }

    private object IsNibpOscillometrySample : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == NIBP_OSCILOMETRY_SAMPLE
        }
    }

    private object IsTemperatureSample : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == TEMPERATURE_SAMPLE
        }
    }

    private object IsBpmData : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == BPM_DATA
        }
    }

    private object IsNibpMeasurementResult : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == NIBP_MEASUREMENT_RESULT
        }
    }

    private object IsNibpParameters : Predicate<Packet> {

        override fun test(it: Packet): Boolean {
            return it.command == NIBP_PARAMETERS
        }
    }

    /**
     * Command codes are compared as signed bytes against packet.command.
     */
    companion object {
        //commands for monitor_plus
        protected const val ECG_PPG_DATA: Byte = 0x26
        protected const val START_ACQUISITION: Byte = 0x27
        protected const val BPM_DATA: Byte = 0x29
        protected const val WIFI_STATUS: Byte = 0x40
        protected const val WIFI_ADD_NETWORK: Byte = 0x41
        protected const val WIFI_RESET_NETWORKS: Byte = 0x42
        protected const val WIFI_SCAN: Byte = 0x43
        protected const val WIFI_SCAN_RESULT: Byte = 0x44
        protected const val NIBP_OSCILOMETRY_SAMPLE: Byte = 0x50
        protected const val NIBP_MEASUREMENT_RESULT: Byte = 0x51
        protected const val NIBP_ASK_ALL_MEASUREMENT_RESULTS: Byte = 0x52
        protected const val NIBP_ALL_MEASUREMENT_RESULTS: Byte = 0x53
        protected const val NIBP_MEASUREMENT_ADJUSTMENT: Byte = 0x54
        protected const val NIBP_ASK_MEASUREMENT_DATA: Byte = 0x55
        protected const val NIBP_MEASUREMENT_DATA: Byte = 0x56
        protected const val NIBP_ASK_PARAMETERS: Byte = 0x57
        protected const val NIBP_PARAMETERS: Byte = 0x58
        protected const val NIBP_SET_PARAMETERS: Byte = 0x59
        protected const val NIBP_REQUEST_NEW_MEASUREMENT: Byte = 0x5A
        /**
         * 0x80 exceeds Byte.MAX_VALUE (127), so it needs toByte() and is stored as -128.
         */
        protected const val TEMPERATURE_SAMPLE = 0x80.toByte()
    }
}

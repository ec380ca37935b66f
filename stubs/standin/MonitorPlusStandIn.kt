// Stand-in: the InMonitor Plus, a Bluetooth monitor reached over SPP through a dongle (2-byte-size frames, protobuf payloads).
package standin

import com.google.protobuf.MessageLite
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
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

/**
 * Answers the InMonitor Plus requests from its own state (NIBP results and parameters, Wi-Fi networks) and,
 * once acquisition is started, streams every 40 ms an ECG/PPG packet (5 samples of 3 leads and of red/infrared;
 * the ids after the 20th packet skip [skippedPacketIds] once) and an NIBP oscillometry sample, and every second
 * a temperature and a BPM sample, as its mask asks, while linked.
 * All of its work runs on one thread.
 */
class MonitorPlusStandIn(
    override val address: String = "98:4F:EE:00:00:01",
    override val name: String = "InMonitor Plus",
    val firmware: Int = 7,
    val protocolVersion: Int = 2,
    val heartRate: Int = 72,
    val temperature: Float = 37.5f,
    val skippedPacketIds: Int = 3,
    val visibleSsids: List<String> = listOf("Clinic", "Clinic-Guest"),
) : RemoteDevice {
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "MonitorPlusStandIn $address").apply { isDaemon = true } }
    private var framing = Framing(2)
    private var link: ((ByteArray) -> Unit)? = null
    private var stream: ScheduledFuture<*>? = null
    private var mask = 0
    private var tick = 0
    private var packetId = 0
    private var sampleId = 0
    private var nibpParameters = NibpParameters.newBuilder().setInitialPressure(160).setIntervalMinutes(0).build()
    private val nibpResults = mutableListOf<NibpMeasurementResult>()
    private val networks = mutableListOf<Network>()

    override fun connect(send: (ByteArray) -> Unit): Boolean {
        worker.execute {
            framing = Framing(2)
            link = send
        }
        return true
    }

    override fun receive(bytes: ByteArray) {
        worker.execute { framing.feed(bytes, ::handle) }
    }

    override fun disconnect() {
        worker.execute {
            stream?.cancel(false)
            stream = null
            link = null
        }
    }

    private fun handle(command: Int, payload: ByteArray) {
        when (command) {
            Framing.GET_INFO -> send(Framing.MY_INFO, MyInfo.newBuilder().setMacAddress(address).setFirmwareVersion(firmware)
                .setProtocolVersion(protocolVersion).setDeviceType(INMONITOR_PLUS_TYPE).build())
            Framing.START_ACQUISITION -> {
                mask = payload.firstOrNull()?.toInt() ?: 0
                ack(command)
                if (stream == null) stream = worker.scheduleAtFixedRate(::streamTick, 40, 40, TimeUnit.MILLISECONDS)
            }
            NIBP_REQUEST_NEW_MEASUREMENT -> {
                ack(command)
                later {
                    val systolic = 110 + nibpResults.size % 20
                    val diastolic = 75 + nibpResults.size % 10
                    val result = NibpMeasurementResult.newBuilder().setMeasurementID(nibpResults.size + 1).setSystolic(systolic)
                        .setDiastolic(diastolic).setMean((systolic + 2 * diastolic) / 3).setHeartRate(heartRate).build()
                    nibpResults += result
                    send(NIBP_MEASUREMENT_RESULT, result)
                }
            }
            NIBP_ASK_PARAMETERS -> send(NIBP_PARAMETERS, nibpParameters)
            NIBP_SET_PARAMETERS -> {
                nibpParameters = NibpParameters.parseFrom(payload)
                send(NIBP_PARAMETERS, nibpParameters)
            }
            NIBP_ASK_ALL_MEASUREMENT_RESULTS ->
                send(NIBP_ALL_MEASUREMENT_RESULTS, AllNibpMeasurementResults.newBuilder().addAllResults(nibpResults).build())
            NIBP_MEASUREMENT_ADJUSTMENT -> {
                val adjustment = NibpMeasurementAdjustment.parseFrom(payload)
                val index = nibpResults.indexOfFirst { it.measurementID == adjustment.measurementID }
                if (index >= 0) {
                    nibpResults[index] = nibpResults[index].toBuilder().setSystolic(adjustment.systolic)
                        .setDiastolic(adjustment.diastolic).setMean(adjustment.mean).build()
                    send(NIBP_MEASUREMENT_RESULT, nibpResults[index])
                }
            }
            NIBP_ASK_MEASUREMENT_DATA -> {
                val request = NibpMeasurementDataRequest.parseFrom(payload)
                if (nibpResults.any { it.measurementID == request.measurementID }) {
                    val first = request.chunkID * CHUNK_SAMPLES
                    send(NIBP_MEASUREMENT_DATA, NibpMeasurementData.newBuilder().setMeasurementID(request.measurementID)
                        .setChunkID(request.chunkID).addAllPressure((first until first + CHUNK_SAMPLES).map(::cuffPressure)).build())
                }
            }
            WIFI_STATUS -> {
                ack(command)
                later {
                    val current = networks.lastOrNull()
                    send(WIFI_STATUS, Network.newBuilder().setSsid(current?.ssid ?: "").setConnected(current != null).build())
                }
            }
            WIFI_ADD_NETWORK -> {
                val network = Network.parseFrom(payload)
                if (network.ssid.isEmpty()) {
                    send(Framing.NACK, byteArrayOf(command.toByte()))
                } else {
                    networks += network
                    ack(command)
                }
            }
            WIFI_RESET_NETWORKS -> {
                networks.clear()
                ack(command)
            }
            WIFI_SCAN -> {
                ack(command)
                later {
                    val current = networks.lastOrNull()?.ssid
                    send(WIFI_SCAN_RESULT, ScanResult.newBuilder().addAllNetworks(visibleSsids.map {
                        Network.newBuilder().setSsid(it).setConnected(it == current).build()
                    }).build())
                }
            }
        }
    }

    private fun streamTick() {
        tick++
        if (mask and ECG_PPG != 0) {
            if (packetId == 20) packetId += skippedPacketIds
            val packet = EcgPpgSample.newBuilder().setPacketId(packetId++)
            repeat(SAMPLES_PER_PACKET) {
                val t = sampleId / SAMPLE_RATE
                val beat = sin(2 * PI * heartRate / 60 * t).toFloat()
                packet.addEcg(EcgPpgSample.Ecg.newBuilder().setSampleId(sampleId).addAllLeads(listOf(beat, 1.5f * beat, 0.5f * beat)))
                packet.addPpg(EcgPpgSample.Ppg.newBuilder().setSampleId(sampleId).setRed(50000 + 1000 * beat).setInfrared(60000 + 1200 * beat))
                sampleId++
            }
            send(ECG_PPG_DATA, packet.build())
            if (tick % 25 == 0) send(BPM_DATA, BpmSample.newBuilder().setBpm(heartRate).build())
        }
        if (mask and NIBP != 0) {
            send(NIBP_OSCILLOMETRY_SAMPLE, NibpOscillometrySample.newBuilder().setSampleId(tick).setPressure(cuffPressure(tick % 250)).build())
        }
        if (mask and TEMPERATURE != 0 && tick % 25 == 0) {
            send(TEMPERATURE_SAMPLE, TmpSample.newBuilder().setTemperature(temperature).build())
        }
    }

    /** The cuff pressure [sample] samples into a deflation from the initial pressure, with its oscillation. */
    private fun cuffPressure(sample: Int): Float =
        nibpParameters.initialPressure - 0.5f * sample + 2 * sin(2 * PI * heartRate / 60 * sample / 25).toFloat()

    private fun later(reply: () -> Unit) {
        worker.schedule(reply, 100, TimeUnit.MILLISECONDS)
    }

    private fun ack(command: Int) = send(Framing.ACK, byteArrayOf(command.toByte()))

    private fun send(command: Int, message: MessageLite) = send(command, message.toByteArray())

    private fun send(command: Int, payload: ByteArray) {
        link?.invoke(framing.frame(command, payload))
    }

    override fun toString() = "$address $name, firmware $firmware, protocol $protocolVersion"

    private companion object {
        const val INMONITOR_PLUS_TYPE = 4
        const val ECG_PPG = 0x03
        const val NIBP = 0x04
        const val TEMPERATURE = 0x08
        const val SAMPLES_PER_PACKET = 5
        const val SAMPLE_RATE = 125.0
        const val CHUNK_SAMPLES = 20
        const val ECG_PPG_DATA = 0x26
        const val BPM_DATA = 0x29
        const val WIFI_STATUS = 0x40
        const val WIFI_ADD_NETWORK = 0x41
        const val WIFI_RESET_NETWORKS = 0x42
        const val WIFI_SCAN = 0x43
        const val WIFI_SCAN_RESULT = 0x44
        const val NIBP_OSCILLOMETRY_SAMPLE = 0x50
        const val NIBP_MEASUREMENT_RESULT = 0x51
        const val NIBP_ASK_ALL_MEASUREMENT_RESULTS = 0x52
        const val NIBP_ALL_MEASUREMENT_RESULTS = 0x53
        const val NIBP_MEASUREMENT_ADJUSTMENT = 0x54
        const val NIBP_ASK_MEASUREMENT_DATA = 0x55
        const val NIBP_MEASUREMENT_DATA = 0x56
        const val NIBP_ASK_PARAMETERS = 0x57
        const val NIBP_PARAMETERS = 0x58
        const val NIBP_SET_PARAMETERS = 0x59
        const val NIBP_REQUEST_NEW_MEASUREMENT = 0x5A
        const val TEMPERATURE_SAMPLE = 0x80
    }
}

/*
 * Makes one connection to an InMonitor Plus for all tests. The PER_CLASS lifecycle lets @BeforeAll
 * and @AfterAll be instance methods that fill and release the lateinit fields. Each test then
 * subscribes to streams or asks for data over that one shared connection.
 */
package med.inpulse.communication.core.device.kind.monitor

import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.device.start
import med.inpulse.communication.core.io.bluetoothDongle.DesktopBluetoothDongleDeviceLocator
import med.inpulse.communication.core.io.bluetoothDongle.dongle.Dongle
import med.inpulse.communication.core.io.bluetoothDongle.dongle.DongleLocator
import med.inpulse.communication.core.protocol.packet.protobuf.Network
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementAdjustment
import med.inpulse.communication.core.protocol.packet.protobuf.NibpMeasurementDataRequest
import med.inpulse.communication.core.protocol.packet.protobuf.NibpParameters
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.StandIns

/** The InMonitor Plus jobs, through the WT11 dongle stand-in as a caller reaches them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InMonitorPlusTest {
    private lateinit var standIns: StandIns
    private lateinit var dongle: Dongle
    private lateinit var monitor: InMonitorPlus
    private lateinit var connection: Disposable

    @BeforeAll
    fun connect() {
        standIns = StandIns.start(listOf("wt11"))
        dongle = DongleLocator().locateDongles().blockingFirst()
        // The qualified this is needed because, inside apply, a bare dongle would name the
        // locator's own property.
        val locator = DesktopBluetoothDongleDeviceLocator().apply { dongle = this@InMonitorPlusTest.dongle }
        locator.setDeviceTypesToLocate(DeviceType.INMONITOR_PLUS)
        monitor = locator.locateDevices().blockingFirst() as InMonitorPlus
        // replay(1) keeps the first result for late subscribers, and connect starts the protocol
        // once, holding it open until close disposes it. blockingFirst then waits for true.
        val started = monitor.protocol.start(monitor.io).replay(1)
        connection = started.connect()
        assertTrue(started.blockingFirst())
    }

    @AfterAll
    fun close() {
        // Torn down in reverse order of setup.
        connection.dispose()
        dongle.close()
        standIns.close()
    }

    @Test
    fun `acquisition streams ECG-PPG with the lost packets interpolated, NIBP, temperature and BPM`() {
        val packets = monitor.getEcgPpgStream().take(40).toList()
        val oscillometry = monitor.getNIBPStream().firstOrError()
        val temperature = monitor.getTemperatureStream().firstOrError()
        val bpm = monitor.getbpmStream().firstOrError()
        monitor.startAcquisition(true, true, true).blockingAwait(5, TimeUnit.SECONDS)

        // The list is only subscribed here, after acquisition started. The 40 ids must be
        // consecutive from whichever came first, e.g. 17 to 56, so any lost packet must have been
        // filled in.
        val ids = packets.timeout(20, TimeUnit.SECONDS).blockingGet().map { it.packetId }
        assertEquals((ids.first() until ids.first() + 40).toList(), ids)
        // Shows packets were in fact lost, so the consecutive ids above came from interpolation
        // rather than a clean link.
        assertTrue(monitor.protocol.getNumECGSamplesLostOnActiveAcquisition() > 0)
        assertNotNull(oscillometry.timeout(5, TimeUnit.SECONDS).blockingGet())
        assertNotNull(temperature.timeout(5, TimeUnit.SECONDS).blockingGet())
        assertNotNull(bpm.timeout(5, TimeUnit.SECONDS).blockingGet())
    }

    @Test
    fun `NIBP measurement, parameters, results, adjustment and data`() {
        // cache plus an immediate subscribe starts listening before the measurement is requested.
        // The empty error handler keeps an error for blockingGet to rethrow.
        val result = monitor.getNibpResultsStream()!!.firstOrError().cache().also { it.subscribe({}, {}) }
        monitor.requestNewMeasurement().blockingAwait()
        val measured = result.timeout(5, TimeUnit.SECONDS).blockingGet()

        val parameters = NibpParameters.newBuilder().setInitialPressure(150).setIntervalMinutes(15).build()
        monitor.setNibpParameters(parameters).blockingAwait()
        // Protobuf messages compare by field values, so this checks that the monitor returns
        // exactly what was set.
        assertEquals(parameters, monitor.askNibpParameters().blockingGet())

        assertTrue(measured in monitor.askAllNibpMeasurementResults().blockingGet().resultsList)
        val adjustment = NibpMeasurementAdjustment.newBuilder()
            .setMeasurementID(measured.measurementID).setSystolic(121).setDiastolic(81).setMean(94).build()
        monitor.adjustNibpMeasurementResult(adjustment).blockingAwait()
        // single also fails if the measurement ID appears twice or not at all in the results.
        assertEquals(121, monitor.askAllNibpMeasurementResults().blockingGet().resultsList.single { it.measurementID == measured.measurementID }.systolic)

        val request = NibpMeasurementDataRequest.newBuilder().setMeasurementID(measured.measurementID).setChunkID(1).build()
        val data = monitor.askNibpMeasurementData(request).blockingFirst()
        // Both IDs are checked in one Pair comparison.
        assertEquals(measured.measurementID to 1, data.measurementID to data.chunkID)
    }

    @Test
    fun `Wi-Fi networks added, read back, refused, reset and scanned`() {
        val network = Network.newBuilder().setSsid("clinic").setPassword("secret").build()
        monitor.addWifiNetwork(network).blockingAwait()
        assertEquals("clinic", monitor.getWifiStatus().blockingGet()!!.ssid)
        // The refusal of a default-instance Network comes back as an error, which blockingAwait
        // rethrows.
        assertThrows(Exception::class.java) { monitor.addWifiNetwork(Network.getDefaultInstance()).blockingAwait() }
        monitor.resetWifiNetworks().blockingAwait()
        assertTrue(monitor.startWifiScan().blockingGet().networksCount > 0)
    }
}

package med.inpulse.communication.core.device.kind.monitor

import java.util.concurrent.TimeUnit
import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.device.start
import med.inpulse.communication.core.io.usbserial.DesktopUsbSerialDeviceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandIns
import standin.UsbDeviceStandIn

class InMonitorBasicTest {

    @Test
    fun `a located InMonitor Basic and BpScan answer PING, acquisition starts on the InMonitor Basic's ACK, a BpScan's without asking`() {
        StandIns.start(listOf("--port", "175", "basic", "bpscan")).use { standIns ->
            val servedMacs = standIns.served.filterIsInstance<UsbDeviceStandIn>().map { it.mac }
            val devices = DesktopUsbSerialDeviceLocator()
                .setDeviceTypesToLocate(DeviceType.INMONITOR_BASIC, DeviceType.BPSCAN)
                .locateDevices().filter { it.macAddress in servedMacs }.toList().blockingGet()
            assertEquals(setOf(DeviceType.INMONITOR_BASIC, DeviceType.BPSCAN), devices.map { it.deviceType }.toSet())

            for (device in devices.filterIsInstance<InMonitorBasic>()) {
                // start emits true once the protocol runs over the device's I/O; this
                // TestObserver's subscription is the one disposed at the end of the loop.
                val connection = device.protocol.start(device.io).test().awaitCount(1).assertValue(true)
                // blockingAwait with a timeout returns false when nothing completes within 5 s,
                // which fails the assertion instead of hanging.
                assertTrue(device.protocol.getPing().blockingAwait(5, TimeUnit.SECONDS), "${device.deviceType} PONG")
                // the BpScan stand-in never answers START_ACQUISITION
                assertTrue(device.startEcgAndPpgAcquisition().blockingAwait(5, TimeUnit.SECONDS), "${device.deviceType} ECG/PPG")
                assertTrue(device.startTemperatureAcquisition().blockingAwait(5, TimeUnit.SECONDS), "${device.deviceType} temperature")
                connection.dispose()
            }
        }
    }
}

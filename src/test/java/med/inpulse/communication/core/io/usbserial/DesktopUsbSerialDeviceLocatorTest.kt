package med.inpulse.communication.core.io.usbserial

import med.inpulse.communication.core.device.DeviceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.StandIns
import standin.UsbDeviceStandIn

class DesktopUsbSerialDeviceLocatorTest {

    @Test
    fun `locates the devices asked for with their type, MAC and firmware, a legacy InCardio through the fallback`() {
        StandIns.start(listOf("--port", "170", "incardio", "legacy", "unknown", "bpscan")).use { standIns ->
            val (incardio, legacy) = standIns.served.filterIsInstance<UsbDeviceStandIn>()
            val servedMacs = standIns.served.filterIsInstance<UsbDeviceStandIn>().map { it.mac }

            val found = DesktopUsbSerialDeviceLocator()
                .setDeviceTypesToLocate(DeviceType.INCARDIO, DeviceType.AGILE)
                .locateDevices().toList().blockingGet()
                .filter { it.macAddress in servedMacs }

            // the unknown type is dropped, the BpScan is not asked for
            assertEquals(
                mapOf(
                    incardio.mac to (DeviceType.INCARDIO to incardio.firmware),
                    legacy.mac to (DeviceType.INCARDIO to legacy.firmware)
                ),
                found.associate { it.macAddress to (it.deviceType to it.deviceInfo.firmwareVersion) })
        }
    }
}

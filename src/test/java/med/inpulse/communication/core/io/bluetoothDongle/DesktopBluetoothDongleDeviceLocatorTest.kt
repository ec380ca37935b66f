package med.inpulse.communication.core.io.bluetoothDongle

import med.inpulse.communication.core.device.Device
import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.device.kind.monitor.InMonitorPlus
import med.inpulse.communication.core.io.bluetoothDongle.dongle.Dongle
import med.inpulse.communication.core.io.bluetoothDongle.dongle.DongleBT900
import med.inpulse.communication.core.io.bluetoothDongle.dongle.DongleLocator
import med.inpulse.communication.core.io.bluetoothDongle.dongle.DongleWT11
import med.inpulse.communication.core.io.bluetoothDongle.dongle.IWRAP
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandIns

class DesktopBluetoothDongleDeviceLocatorTest {

    /** Locates the dongles: port name -> dongle. */
    private fun locateDongles(): Map<String, Dongle> =
        DongleLocator().locateDongles().toList().blockingGet().associateBy { it.serialPort.portName }

    /**
     * Points a fresh locator at dongle and blocks for the first device of type INMONITOR_PLUS.
     */
    private fun locateMonitorPlus(dongle: Dongle): Device = DesktopBluetoothDongleDeviceLocator().run {
        this.dongle = dongle
        setDeviceTypesToLocate(DeviceType.INMONITOR_PLUS)
        locateDevices().blockingFirst()
    }

    @Test
    fun `a WT11 is located, past a port without dongle, finds the InMonitor Plus and takes its link up again`() {
        StandIns.start(listOf("--port", "93", "basic", "wt11")).use {
            val dongles = locateDongles()
            // Ports are numbered from 93 in argument order: 93 serves the basic device, so it
            // yields no dongle, and 94 serves the WT11.
            assertNull(dongles["/dev/ttyUSB93"])
            val dongle = dongles["/dev/ttyUSB94"] as DongleWT11
            val device = locateMonitorPlus(dongle)
            assertTrue(device is InMonitorPlus)
            assertEquals("98:4F:EE:00:00:01", device.macAddress)

            device.io.close()
            val links = IWRAP.listConnectedDevices(dongle.serialPort)
            // The link stays up after the I/O closes, and iWRAP's LIST reports the address in
            // lower case.
            assertEquals(listOf("98:4f:ee:00:00:01"), links.values.toList())
            assertTrue(device.io.open())
            device.io.close()
            // Reopening reused the link instead of calling again, so the link id and address are
            // unchanged.
            assertEquals(links, IWRAP.listConnectedDevices(dongle.serialPort))
            dongles.values.forEach { it.close() }
        }
    }

    @Test
    fun `a BT900 in interactive mode is put into application mode, located and finds the InMonitor Plus`() {
        StandIns.start(listOf("--port", "96", "bt900")).use {
            val dongles = locateDongles()
            val dongle = dongles["/dev/ttyUSB96"] as DongleBT900
            val device = locateMonitorPlus(dongle)
            assertTrue(device is InMonitorPlus)
            assertEquals("98:4F:EE:00:00:01", device.macAddress)
            dongles.values.forEach { it.close() }
        }
    }
}

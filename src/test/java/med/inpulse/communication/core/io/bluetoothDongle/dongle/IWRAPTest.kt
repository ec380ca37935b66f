package med.inpulse.communication.core.io.bluetoothDongle.dongle

import jssc.SerialPort
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import standin.StandIns

class IWRAPTest {

    @Test
    fun `an inquiry gives each address once in upper case and a refused call gives false`() {
        StandIns.start(listOf("--port", "98", "wt11")).use {
            val port = SerialPort("/dev/ttyUSB98").apply { openPort() }
            // Two seconds become INQUIRY 2, since ceil(2 / 1.28) is 2 units.
            assertEquals(listOf("98:4F:EE:00:00:01", "00:07:80:00:00:02", "11:22:33:00:00:03"),
                IWRAP.inquiryDevices(port, 2).map { it.macAddress }.toList().blockingGet())
            assertFalse(IWRAP.startSPPconnection(port, RemoteAddress("00:07:80:00:00:02")))
            port.closePort()
        }
    }
}

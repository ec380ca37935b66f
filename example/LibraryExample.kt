// Example: what a caller of med.inpulse.communication does. Run it against the stand-ins of stubs/ (see README).
package example

import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.device.kind.monitor.InMonitorPlus
import med.inpulse.communication.core.device.start
import med.inpulse.communication.core.io.bluetoothDongle.DesktopBluetoothDongleDeviceLocator
import med.inpulse.communication.core.io.bluetoothDongle.dongle.DongleLocator
import med.inpulse.communication.core.io.usbserial.DesktopUsbSerialDeviceLocator

fun main() {
    // blockingForEach prints each USB device as it is found, and returns only when the locator's
    // stream completes.
    DesktopUsbSerialDeviceLocator().locateDevices().blockingForEach {
        println("USB device: ${it.deviceType}, MAC ${it.macAddress}, firmware ${it.deviceInfo.firmwareVersion}")
    }

    // blockingFirst waits for the first dongle found, and throws if the stream completes without
    // one.
    val dongle = DongleLocator().locateDongles().blockingFirst()
    println("Dongle: ${dongle.javaClass.simpleName} on ${dongle.serialPort.portName}")
    val locator = DesktopBluetoothDongleDeviceLocator().apply { this.dongle = dongle }
    locator.setDeviceTypesToLocate(DeviceType.INMONITOR_PLUS)
    // The cast throws ClassCastException if the first device located is of another class.
    val monitor = locator.locateDevices().blockingFirst() as InMonitorPlus
    println("Bluetooth device: ${monitor.deviceType}, MAC ${monitor.macAddress}, firmware ${monitor.deviceInfo.firmwareVersion}")

    // The connection lasts while its subscription does
    val connection = monitor.protocol.start(monitor.io).replay(1)
    val connected = connection.connect()
    // check throws IllegalStateException when the first value is false.
    check(connection.blockingFirst()) { "could not open the connection" }

    monitor.startAcquisition(true, false, true).blockingAwait()
    // take(3) ends the stream after three packets, so blockingForEach returns.
    monitor.getEcgPpgStream().take(3).blockingForEach { packet ->
        println("ECG/PPG packet ${packet.packetId}: ${packet.ecg.map { it.leadList.toList() }}, PPG ${packet.ppg}")
    }
    println("Temperature: ${monitor.getTemperatureStream().blockingFirst().temperature} °C")
    println("BPM: ${monitor.getbpmStream().blockingFirst().bpm}")
    println("NIBP parameters: ${monitor.askNibpParameters().blockingGet().toString().trim()}")
    val wifi = monitor.getWifiStatus().blockingGet()
    println("Wi-Fi status: SSID '${wifi?.ssid}', connected ${wifi?.connected}")

    // Disposing the connect subscription ends the connection before the dongle itself is closed.
    connected.dispose()
    dongle.close()
}

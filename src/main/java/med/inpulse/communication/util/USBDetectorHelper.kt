/*
 * Lists serial port names through jssc and returns them as a set, filtered only on Windows. There,
 * a port is kept only if it also appears as a PortName value under the registry enumeration keys
 * built from the given device types' USB vendor and product ids, or under the FTDI bus key for the
 * Bluetooth dongle. Other operating systems get every listed port. If the registry read throws,
 * the warning is logged and the unfiltered set is returned.
 */
package med.inpulse.communication.util

import jssc.SerialPortList

import med.inpulse.communication.core.device.DeviceType
import med.inpulse.communication.core.log.libcommLogger

object USBDetectorHelper {

    private val tag = USBDetectorHelper::class.java.simpleName

    // Registry root key HKEY_LOCAL_MACHINE (0x80000002)
    private const val HKEY_LOCAL_MACHINE = -2147483646

    fun findUsbSerialDevices(deviceTypes: List<DeviceType>): Set<String> {
        val allComPorts = SerialPortList.getPortNames().toSet()

        libcommLogger.d(tag) { "listed all available COM PORTS (jssc): $allComPorts" }

        val validPorts = if (OSType.get() == OSType.WINDOWS) {
            filterPortsThatAreNotFoundOnRegistry(allComPorts, deviceTypes)
        } else {
            allComPorts
        }

        libcommLogger.d(tag) { "Valid SerialPorts: $validPorts" }

        return validPorts
    }

    private fun filterPortsThatAreNotFoundOnRegistry(ports: Set<String>, deviceTypes: List<DeviceType>): Set<String> {
        return try {
            val registryPorts = findAllPortsOnRegistryAssociatedWithTheseDevices(deviceTypes)
            // Keeps only names both sources agree on, e.g. jssc {COM3, COM4} and registry {COM4,
            // COM7} give {COM4}.
            ports.intersect(registryPorts)
        } catch (ex: Exception) {
            libcommLogger.w(tag, ex) {
                "Failed to access Windows Registry (due to ${ex.message}) " +
                        "when trying to filter the listed COM ports. All ports will be considered."
            }
            ports
        }
    }

    private fun findAllPortsOnRegistryAssociatedWithTheseDevices(deviceTypes: List<DeviceType>): Set<String> {
        return buildSet {
            deviceTypes.forEach { deviceType ->
                val deviceVid = deviceType.usbVid
                // Each product id yields its own key path; the dongle path ignores the ids, so it
                // is read once per id and the set drops the repeats.
                deviceType.usbPid.forEach { devicePid ->

                    val keyPath = buildString {
                        append("SYSTEM\\CurrentControlSet\\Enum\\")
                        if (deviceType == DeviceType.BLUETOOTH_DONGLE)
                            append("FTDIBUS\\")
                        else
                            append("USB\\VID_${deviceVid.get4HexCharacter()}&PID_${devicePid.get4HexCharacter()}\\")
                    }

                    val endPath = buildString {
                        if (deviceType == DeviceType.BLUETOOTH_DONGLE)
                            append("\\0000")
                        append("\\Device Parameters")
                    }

                    val subKeys = WinRegistryReader.readStringSubKeys(
                        HKEY_LOCAL_MACHINE,
                        keyPath
                    )
                    // A null result skips this vendor and product pair without adding anything.
                    if (subKeys != null) {
                        for (subKey in subKeys) {
                            // keyPath ends with a backslash and endPath starts with one, giving
                            // paths like FTDIBUS\subKey\0000\Device Parameters.
                            val subKeyPath = keyPath + subKey + endPath
                            val portName = WinRegistryReader.readString(
                                HKEY_LOCAL_MACHINE,
                                subKeyPath,
                                "PortName"
                            )
                            if (portName != null) {
                                add(portName)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Zero-pads to four uppercase hex digits, e.g. 255 becomes "00FF".
     */
    private fun Int.get4HexCharacter(): String = "%04X".format(this)
}

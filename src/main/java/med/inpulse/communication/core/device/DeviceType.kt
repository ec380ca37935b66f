package med.inpulse.communication.core.device

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress

/**
 * Known device types, identified by MAC vendor prefix, USB ids or protocol type byte.
 * @param macPatternVendorList  MAC address vendor prefixes associated with the device
 * @param usbVid                The USB VID, if it has one
 * @param usbPid                The USB pid, if it has one
 * @param deviceTypeByte        Corresponds to the device type in the protocol response.
 * @param rfcommChannel         The RFCOMM Channel if the device uses Bluetooth Classic, null otherwise
 */
@Serializable
enum class DeviceType(
    val macPatternVendorList: Array<String>,
    val usbVid: Int,
    val usbPid: IntArray,
    val deviceTypeByte: Byte,
    val rfcommChannel: Int? = null
) {
    /**
     * getDeviceTypeFromByte takes the first match in declaration order, so byte 0 resolves to
     * AFTSCAN, never BLUETOOTH_DONGLE.
     */
    UNKNOWN           (arrayOf(),                                                           0,                        intArrayOf(),                     -1),
    /**
     * Product id 0xF23D is shared by INCARDIO, AGILE and INCARDIO_CS, so it alone does not pick
     * one type.
     */
    INCARDIO          (arrayOf("00:07:80","88:6B:0F","CC:CC:CC","68:0A:E2"), MicroControllers.MICROCHIP, intArrayOf(0x000A,0xF23D), 1,    1),
    AGILE             (arrayOf(),                                           MicroControllers.MICROCHIP, intArrayOf(0x0053,0xF23D), 2),
    INCARDIO_CS       (arrayOf(),                                           MicroControllers.MICROCHIP, intArrayOf(0xF23D),        3),
    INMONITOR_PLUS (arrayOf("98:4F:EE"), 0,                                                                             intArrayOf(),                     4),
    /**
     * INMONITOR_BASIC and BPSCAN share MAC prefixes, USB ids and RFCOMM channel; only the type
     * byte separates them.
     */
    INMONITOR_BASIC   (arrayOf("00:07:80","88:6B:0F"), MicroControllers.TEXAS,     intArrayOf(0x1337),               5,    5),
    BPSCAN            (arrayOf("00:07:80","88:6B:0F"), MicroControllers.TEXAS,     intArrayOf(0x1337),               6,    5),
    AFTSCAN           (arrayOf(),                                           MicroControllers.MICROCHIP, intArrayOf(0x000A,      ),  0),
    BLUETOOTH_DONGLE  (arrayOf(),                                           0x0403,                     intArrayOf(0x6001,      ),  0),
    ;

    companion object {
        /**
         * Get the device type from a binary representation
         * @param typeByte  The byte corresponding to the type of device
         * @return Corresponding device type.  Will be UNKNOWN if not recognized
         */
        @JvmStatic
        fun getDeviceTypeFromByte(typeByte:Byte): DeviceType = entries.find { it.deviceTypeByte == typeByte } ?: UNKNOWN

        /**
         * Used to determine the possible DeviceTypes from mac address
         */
        fun getPossibleDeviceTypesFromMac(remoteAddress: RemoteAddress):Set<DeviceType> {
            // The match is a case-sensitive startsWith against uppercase, colon-separated
            // prefixes. A MAC starting with "00:07:80" yields three types. Entries with no
            // prefixes never match, and no match gives an empty set.
            val possible = entries.filter { deviceType ->
                deviceType.macPatternVendorList.any { remoteAddress.macAddress.startsWith(it) }
            }.toSet()
            return possible
        }

    }

}

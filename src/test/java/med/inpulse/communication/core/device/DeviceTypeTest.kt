/*
 * Checks both DeviceType lookups: a byte code gives one type, with UNKNOWN for an unlisted code
 * such as 99, while a MAC gives the set of possible types.
 */
package med.inpulse.communication.core.device

import med.inpulse.communication.core.device.DeviceType.*
import med.inpulse.communication.core.locator.bluetooth.RemoteAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DeviceTypeTest {
    @Test
    fun typeFromByteAndFromMac() {
        assertEquals(listOf(INCARDIO, INMONITOR_PLUS, BPSCAN, UNKNOWN), listOf<Byte>(1, 4, 6, 99).map { DeviceType.getDeviceTypeFromByte(it) })
        fun fromMac(mac: String) = DeviceType.getPossibleDeviceTypesFromMac(RemoteAddress(mac))
        assertEquals(setOf(INMONITOR_PLUS), fromMac("98:4F:EE:00:00:01"))
        // This vendor prefix is shared by three types, hence a set; an unlisted prefix gives an
        // empty set.
        assertEquals(setOf(INCARDIO, INMONITOR_BASIC, BPSCAN), fromMac("88:6B:0F:00:00:02"))
        assertEquals(emptySet<DeviceType>(), fromMac("11:22:33:00:00:03"))
    }
}

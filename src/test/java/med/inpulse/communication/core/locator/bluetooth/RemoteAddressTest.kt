/*
 * Checks that RemoteAddress gives the vendor as the first three octets and a colon-free form, and
 * parses that form in either case. It also checks that lower-case, hyphenated, short or all-zero
 * addresses and non-hex digits are refused.
 */
package med.inpulse.communication.core.locator.bluetooth

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RemoteAddressTest {
    @Test
    fun validatesParsesAndGivesVendor() {
        val address = RemoteAddress("98:4F:EE:00:00:01")
        assertEquals("98:4F:EE", address.getMacVendor())
        assertEquals("984FEE000001", address.toNonSeparatedString())
        assertEquals(address, RemoteAddress.fromNonSeparatedMac("984fee000001"))
        for (bad in listOf("98:4f:ee:00:00:01", "98-4F-EE-00-00-01", "98:4F:EE:00:00", "00:00:00:00:00:00"))
            assertThrows<IllegalArgumentException>(bad) { RemoteAddress(bad) }
        assertThrows<IllegalArgumentException> { RemoteAddress.fromNonSeparatedMac("984FEE00000G") }
    }
}

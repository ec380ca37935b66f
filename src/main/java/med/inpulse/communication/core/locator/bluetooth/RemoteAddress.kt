/*
 * Holds a Bluetooth MAC address as six uppercase hex pairs joined by colons. The all-zero address
 * is rejected, and any invalid string makes construction throw IllegalArgumentException. Equality
 * and hashing use only the string.
 */
package med.inpulse.communication.core.locator.bluetooth

import java.util.Locale

class RemoteAddress(val macAddress: String) {
    companion object {
        /**
         * Only uppercase hex matches, so "a1:b2:c3:d4:e5:f6" is rejected.
         */
        private val macAddressRegex = "^([0-9A-F]{2}[:]){5}([0-9A-F]{2})$".toRegex()
        private val nonSeparatedRegex = "^([0-9A-Fa-f]{12})$".toRegex()

        fun fromNonSeparatedMac(mac: String): RemoteAddress {
            if (!nonSeparatedRegex.matches(mac)) {
                throw IllegalArgumentException("The given address <$mac> did not match the expected pattern: $nonSeparatedRegex")
            }
            val builder = StringBuilder()
            repeat(6) {
                builder.append(mac.substring(it*2,it*2+2))
                    if (it < 5) builder.append(":")
            }
            return RemoteAddress(builder.toString().toUpperCase(Locale.ROOT))
        }
    }
    init {
        if (!isValid()) {
            throw IllegalArgumentException("The given address <$macAddress> did not match the expected pattern")
        }

    }

    private fun isValid() : Boolean {
        return macAddressRegex.matches(macAddress) && macAddress != "00:00:00:00:00:00"
    }

    fun toNonSeparatedString(): String{
        // Produces uppercase output even when the input to fromNonSeparatedMac was lowercase.
        return this.macAddress.replace(":","")
    }

    fun getMacVendor(): String {
        // The range is inclusive, so eight characters are kept, for example "A1:B2:C3".
        return macAddress.substring(0..7)
    }
    override fun toString(): String {
        return this.macAddress
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteAddress

        if (macAddress != other.macAddress) return false

        return true
    }

    override fun hashCode(): Int {
        return macAddress.hashCode()
    }
}

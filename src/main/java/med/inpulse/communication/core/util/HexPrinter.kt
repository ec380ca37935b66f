/*
 * Turns bytes into two-digit uppercase hex text through a lazily built table of all 256 values.
 */
package med.inpulse.communication.core.util

val hexTable: Array<String> by lazy {
    val hex10Map = charArrayOf(
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F'
    )
    Array(256) {
        // For example, 171 gives h=10 and l=11, so the entry is "AB".
        val h = (it and 0xF0).ushr(4)
        val l = it and 0x0F
        StringBuilder(2).apply {
            append(hex10Map[h])
            append(hex10Map[l])
        }.toString()
    }
}

fun getHex(b: Byte): String {
    // Going through UByte maps negative bytes into 0..255, so -1 reads "FF".
    return hexTable[b.toUByte().toInt()]
}

fun Byte.toHex(): String {
    return getHex(this)
}

@JvmOverloads
fun printHex(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): String {
    // The capacity covers the two brackets plus two digits and a space per byte. A space also
    // follows the last byte, giving "[01 FF ]".
    return StringBuilder(2 + 3 * length)
        .append('[')
        .apply {
            for (i in offset until offset + length) {
                append(getHex(data[i]))
                append(' ')
            }
        }
        .append(']')
        .toString()
}

fun ByteArray.printAsHex(offset: Int = 0, length: Int = this.size - offset): String {
    return printHex(this, offset, length)
}

fun Int.toHexString(): String {
    // Integer.toHexString gives lowercase two's-complement digits, so -1 becomes "0xffffffff".
    return "0x" + Integer.toHexString(this)
}

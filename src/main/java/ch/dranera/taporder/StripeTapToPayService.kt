package ch.dranera.taporder

private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

internal fun String.nonEmpty(): String? = if (isEmpty()) null else this

/**
 * Percent-encodes the UTF-8 bytes and keeps only RFC 3986 unreserved characters. A space becomes
 * %20, and "ä" becomes "%C3%A4".
 */
fun ttpURLEncode(s: String): String {
    val bytes = s.toByteArray(Charsets.UTF_8)
    val sb = StringBuilder(bytes.size * 3)
    for (b in bytes) {
        // The mask turns negative bytes into 0..255.
        val c = b.toInt() and 0xFF
        val isUnreserved =
            c in 'A'.code..'Z'.code ||
                c in 'a'.code..'z'.code ||
                c in '0'.code..'9'.code ||
                c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code
        if (isUnreserved) sb.append(c.toChar())
        else {
            sb.append('%')
            sb.append(HEX_DIGITS[(c shr 4) and 0x0F])
            sb.append(HEX_DIGITS[c and 0x0F])
        }
    }
    return sb.toString()
}

package ch.dranera.taporder

import org.json.JSONObject

/**
 * Parser + validator for the Wertkarte NFC payload. The wristband
 * carries `{"v":2,"type":"wertkarte","event":N,"code":"..."}`;
 * a bare alphanumeric Crockford code is accepted as well.
 */
object WalletPayload {
    // Crockford base32 alphabet (no I, L, O, U).
    // Codes are 20 chars / 100 bits.
    val alphabet: List<Char> = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toList()
    const val codeLength = 20
    /**
     * Must accept exactly the characters in alphabet (I, L, O and U excluded), anchored to exactly
     * codeLength characters.
     */
    const val codePattern = "^[0-9A-HJKMNP-TV-Z]{20}$"

    private val codeRegex = Regex(codePattern)

    fun isValidCode(code: String): Boolean = codeRegex.matches(code)

    /**
     * Strip whitespace and separators + apply Crockford's lookalike rules
     * (I/L → 1, O → 0). Returns null if the result isn't a valid
     * 20-char code.
     */
    fun normalizeCode(input: String): String? {
        val sb = StringBuilder(codeLength)
        for (ch in input.uppercase()) {
            when {
                // Whitespace and the separators below are dropped anywhere in the input, so
                // "ABCD-EFGH ..." collapses to the bare 20 characters.
                ch == '\t' || ch == '\n' || ch == '\r' || ch == ' ' -> {}
                ch == '\u00A0' || ch == '-' || ch == '_' || ch == '.' -> {}
                // Input is uppercased first, so lowercase i, l and o are mapped too. U has no
                // mapping, so any U makes the result invalid.
                ch == 'I' || ch == 'L' -> sb.append('1')
                ch == 'O' -> sb.append('0')
                else -> sb.append(ch)
            }
        }
        val code = sb.toString()
        return if (isValidCode(code)) code else null
    }

    /** Hand-type-friendly grouping (blocks of 4) for screen rendering. */
    fun formatCode(code: String): String {
        // Invalid input still renders, as uppercased raw text. A valid 20-char code becomes five
        // groups, e.g. "ABCD EFGH JKMN PQRS TVWX".
        val clean = normalizeCode(code) ?: code.uppercase()
        return clean.chunked(4).joinToString(" ")
    }

    /** Last-4-chars rendering, e.g. "…ABCD". */
    fun shortCode(code: String): String {
        val clean = normalizeCode(code) ?: code.uppercase()
        return if (clean.length <= 4) clean else "…${clean.takeLast(4)}"
    }

    // ---- Providing side: build / parse the wristband payload ----

    /**
     * Build the wristband–NFC JSON payload for a Wertkarte (spec v2).
     */
    fun payload(eventId: Int, code: String): String {
        val clean = normalizeCode(code) ?: code
        // Negative event ids are written as 0. If the code does not normalize, the raw input is
        // embedded unchanged.
        return "{\"v\":2,\"type\":\"wertkarte\",\"event\":${maxOf(0, eventId)},\"code\":\"$clean\"}"
    }

    /**
     * Parse a scanned wristband payload into a (code, eventId) pair.
     * Accepts the JSON payload (v >= 2) or a bare code of up to 30 chars.
     * Returns null for anything that isn't a valid Wertkarte code.
     */
    fun parse(raw: String): WalletParsedCode? {
        val s = raw.trim()
        if (s.isEmpty()) return null

        // Input starting with "{" is treated only as JSON. A parse or validation failure returns
        // null and never falls through to bare-code parsing.
        if (s.startsWith("{")) {
            val obj = jsonObject(s) ?: return null
            if ((obj.walletRaw("type") as? String)?.lowercase() != "wertkarte") return null
            // Reject payloads older than spec v2.
            if (BonJSON.intVal(obj.walletRaw("v")) < 2) return null
            val code = obj.walletRaw("code") as? String ?: return null
            val clean = normalizeCode(code) ?: return null
            return WalletParsedCode(clean, maxOf(0, BonJSON.intVal(obj.walletRaw("event"))))
        }

        // The 30-char cap leaves room for separators: a grouped code such as "ABCD EFGH JKMN PQRS
        // TVWX" is 24 characters. Bare codes carry event 0.
        if (s.length > 30) return null
        val clean = normalizeCode(s) ?: return null
        return WalletParsedCode(clean, 0)
    }

    /** True if the raw text decodes to a Wertkarte JSON payload. */
    fun looksLikeWalletCode(raw: String): Boolean {
        val s = raw.trim()
        if (!s.startsWith("{")) return false
        val obj = jsonObject(s) ?: return false
        return (obj.walletRaw("type") as? String)?.lowercase() == "wertkarte"
    }

    /**
     * Any JSON parse error yields null rather than propagating.
     */
    private fun jsonObject(s: String): JSONObject? = try {
        JSONObject(s)
    } catch (_: Exception) {
        null
    }
}

/*
 * Turns cart positions into hint banners by reading each position's item, falling back to its
 * parent item for the age flags, allergens and stock. cartBanners fills the configured or default
 * templates with the results. Every method that takes positions skips those with a quantity of
 * zero or less. amountBanner works from the cart total alone. ageGateLevel checks only the confirm
 * mode of the age setting, so it can ask for a confirmation even when the age hint banner is off.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2

/** Auswertung der Warenkorb-Hinweise. */
object AppHintEvaluator {
    /** Höchste Mindestalter-Stufe der Positionen im Warenkorb. */
    fun requiredAgeLevel(lines: List<AppHintLine>): Int? {
        // Stays null unless a 16 position is seen. An 18 position returns at once because no
        // higher level exists, so [16, 18] gives 18 and [16] gives 16.
        var level: Int? = null
        for (line in lines) {
            if (line.quantity <= 0) continue
            when {
                // A flag on the parent alone is enough to restrict the position.
                line.item.minAge18 || line.parent?.minAge18 == true -> return 18
                line.item.minAge16 || line.parent?.minAge16 == true -> level = 16
            }
        }
        return level
    }

    /** Texte der altersbeschränkten Artikel im Warenkorb ("2× Bier"). */
    fun ageRestrictedLines(lines: List<AppHintLine>): List<String> =
        lines.mapNotNull { line ->
            if (line.quantity <= 0) return@mapNotNull null
            val limited = line.item.minAge16 || line.item.minAge18 ||
                line.parent?.minAge16 == true || line.parent?.minAge18 == true
            if (!limited) return@mapNotNull null
            "${line.quantity}× ${line.displayTitle}"
        }

    /** Allergene der Warenkorb-Artikel, dedupliziert. */
    fun allergenLines(lines: List<AppHintLine>): List<String> {
        val seen = HashSet<String>(); val out = ArrayList<String>()
        for (line in lines) {
            if (line.quantity <= 0) continue
            // The item's own value wins whenever it is non-null, so a blank item value hides the
            // parent's and the position is skipped.
            val allergens = (line.item.allergens ?: line.parent?.allergens ?: "").trim()
            if (allergens.isEmpty()) continue
            val text = "${line.displayTitle} ($allergens)"
            // Deduplication compares the whole text, so the same title with different allergen
            // text appears twice.
            if (seen.add(text)) out.add(text)
        }
        return out
    }

    /**
     * Artikel im Warenkorb, deren Restbestand die Schwelle nicht übersteigt
     * und noch über der Warenkorb-Menge liegt. Jeder Artikel wird nur einmal
     * geliefert.
     */
    fun lowStockLines(lines: List<AppHintLine>, threshold: Int): List<LowStockEntry> {
        // Warenkorb-Menge pro Artikel über alle Positionen.
        val mixedQty = HashMap<Int?, Int>()
        for (line in lines) {
            if (line.quantity > 0) {
                // Quantities are summed per itemId across positions. For example, positions of
                // item 7 with 2 and 3 give 5. All null itemIds share one bucket.
                mixedQty[line.item.itemId] = (mixedQty[line.item.itemId] ?: 0) + line.quantity
            }
        }
        val shown = HashSet<Int?>(); val out = ArrayList<LowStockEntry>()
        for (line in lines) {
            if (line.quantity <= 0) continue
            // The item's stockLeft, then its stock, then the parent's stockLeft and stock are
            // tried in that order. A position with no stock value is skipped.
            val left = line.item.stockLeft ?: line.item.stock
                ?: line.parent?.stockLeft ?: line.parent?.stock ?: continue
            if (left > threshold) continue
            // Only the first qualifying position per itemId is considered, and its title names the
            // entry.
            if (shown.add(line.item.itemId)) {
                val sold = mixedQty[line.item.itemId] ?: 0
                // An entry appears only while the summed cart quantity stays below the remaining
                // stock. With threshold 10 and left 3, a sold count of 2 shows 3, while a sold
                // count of 3 shows nothing.
                if (sold < left) {
                    out.add(LowStockEntry(line.displayTitle, maxOf(0, left), line.item.itemId))
                }
            }
        }
        return out
    }

    /**
     * Replaces every "{key}" in map order. Placeholders without a value stay literal, and a value
     * that contains another placeholder can be replaced by a later key.
     */
    fun fill(template: String, values: Map<String, String>): String {
        var result = template
        for ((key, value) in values) result = result.replace("{$key}", value)
        return result
    }

    fun amountText(amount: Double): String = fmt2(amount)

    /** Gefüllte Warenkorb-Banner mit aufgelösten Texten. */
    fun cartBanners(hints: AppHintsModel?, lines: List<AppHintLine>): List<CartHintBannerModel> {
        if (hints == null || lines.isEmpty()) return emptyList()
        val out = ArrayList<CartHintBannerModel>()
        // Each banner kind depends only on its own setting's isHint.
        if (hints.ageCheck.isHint) {
            requiredAgeLevel(lines)?.let { level ->
                val text = fill(
                    hints.ageCheck.resolvedText("Im Warenkorb sind Artikel ab {alter} Jahren. Bitte das Alter des Gastes prüfen – keine Abgabe an jüngere Personen."),
                    mapOf("alter" to level.toString())
                )
                out.add(CartHintBannerModel(CartHintBannerKind.Age(level), text))
            }
        }
        if (hints.allergenHint.isHint) {
            val details = allergenLines(lines)
            if (details.isNotEmpty()) {
                val text = fill(
                    hints.allergenHint.resolvedText("Artikel mit Allergenen im Warenkorb ({artikel}). Den Gast nach Unverträglichkeiten fragen."),
                    mapOf("artikel" to details.joinToString(", "))
                )
                out.add(CartHintBannerModel(CartHintBannerKind.Allergen, text))
            }
        }
        if (hints.stockWarning.isHint) {
            // A missing threshold defaults to 10, and values below 1 are raised to 1.
            val threshold = hints.stockWarning.threshold ?: 10
            val template = hints.stockWarning.resolvedText("Nur noch {n}x {artikel} verfügbar.")
            lowStockLines(lines, maxOf(1, threshold)).forEach { entry ->
                out.add(
                    CartHintBannerModel(
                        CartHintBannerKind.Stock,
                        fill(template, mapOf("n" to entry.left.toString(), "artikel" to entry.name)),
                        key = "stock:${entry.itemId}"
                    )
                )
            }
        }
        return out
    }

    /** Betrags-Banner, sobald die Summe die Schwelle erreicht. */
    fun amountBanner(hints: AppHintsModel?, total: Double): CartHintBannerModel? {
        val setting = hints?.amountLimit ?: return null
        if (!setting.isHint) return null
        val threshold = setting.amount ?: 200.0
        // A threshold of zero or less disables the banner. The 0.0001 tolerance lets a total such
        // as 199.99995 reach 200.0 despite rounding.
        if (threshold <= 0 || total + 0.0001 < threshold) return null
        val text = fill(
            setting.resolvedText("Hoher Betrag (über CHF {betrag}). Bitte besonders sorgfältig kassieren."),
            mapOf("betrag" to amountText(threshold))
        )
        return CartHintBannerModel(CartHintBannerKind.Amount, text)
    }

    /**
     * Prüft das Alter-Confirm. Liefert das Mindestalter, das noch bestätigt
     * werden muss – oder null (kein Alter-Confirm, keine altersbeschränkten
     * Artikel, oder bereits bestätigt). Unabhängig davon, ob der Hinweis
     * selbst eingeschaltet ist.
     */
    fun ageGateLevel(
        hints: AppHintsModel?,
        lines: List<AppHintLine>,
        confirmed: AgeCheckConfirmation?
    ): Int? {
        if (hints == null || !hints.ageCheck.isConfirm) return null
        val level = requiredAgeLevel(lines) ?: return null
        // A confirmed level covers any requirement up to it, so a confirmed 18 satisfies 16, but a
        // confirmed 16 does not satisfy 18.
        if (confirmed != null && confirmed.level >= level) return null
        return level
    }

    /** Bestätigungstext mit aufgelöster {alter}-Variable. */
    fun ageGateText(hints: AppHintsModel?, level: Int): String =
        fill(
            (hints?.ageCheck?.resolvedText("Im Warenkorb sind Artikel ab {alter} Jahren. Bitte das Alter des Gastes prüfen – keine Abgabe an jüngere Personen."))
                ?: "Im Warenkorb sind Artikel ab {alter} Jahren. Bitte das Alter des Gastes prüfen – keine Abgabe an jüngere Personen.",
            mapOf("alter" to level.toString())
        )
}

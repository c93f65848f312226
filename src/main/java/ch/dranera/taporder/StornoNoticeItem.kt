/*
 * Label shows the quantity, raised to at least 1, then the name.
 */
package ch.dranera.taporder

import kotlin.math.max

data class StornoNoticeItem(val name: String, val quantity: Int) {
    val label: String get() = "${max(1, quantity)} × $name"
}

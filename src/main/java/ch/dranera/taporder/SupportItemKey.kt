/*
 * A key function over support tickets.
 */
package ch.dranera.taporder

@Suppress("FunctionName")
class SupportItemKey(val items: List<SupportTicketModel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Returns null for every in-range index; an out-of-range index throws here instead.
        items[index]
        return null
    }
}

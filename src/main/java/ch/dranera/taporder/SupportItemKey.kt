package ch.dranera.taporder

@Suppress("FunctionName")
class SupportItemKey(val items: List<SupportTicketModel>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}

package ch.dranera.taporder

// A mutable accumulator for building thread groups.
internal class LegacyThreadGroup(
    val number: Int,
    val labels: MutableList<String> = mutableListOf(),
    var partnerName: String? = null,
    var partnerRole: String? = null,
    var unread: Int = 0,
    val messages: MutableList<OrderQuestionMessage> = mutableListOf(),
)

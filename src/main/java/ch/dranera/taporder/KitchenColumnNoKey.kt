package ch.dranera.taporder

// Yields null for every item.
object KitchenColumnNoKey : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so this fits any nullable-returning item lambda.
     */
    override fun invoke(item: Any?): Nothing? = null
}

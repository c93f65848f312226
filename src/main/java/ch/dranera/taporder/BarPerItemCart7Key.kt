package ch.dranera.taporder

/** Schlüssel des Eintrags an Position it. */
class BarPerItemCart7Key(private val key: (Any?) -> Any, private val items: List<CartLine>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when it lies outside the items list.
     */
    override fun invoke(it: Int) = key(items[it])
}

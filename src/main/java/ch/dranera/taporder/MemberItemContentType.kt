/*
 * Content-type lookup that reads the indexed item but always returns null.
 */
package ch.dranera.taporder

private class MemberItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

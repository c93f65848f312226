/*
 * Yields null as the content type for every index, after indexing items.
 */
package ch.dranera.taporder

class MemberContentType(private val items: List<ShiftMember>) : (Int) -> String? {

    override fun invoke(index: Int): String? {
        // An index outside items throws IndexOutOfBoundsException here.
        items[index]
        return null
    }
}

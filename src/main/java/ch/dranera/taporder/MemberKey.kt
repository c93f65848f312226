/*
 * Maps a list index to a key via key(index, items[index]).
 */
package ch.dranera.taporder

class MemberKey(
    private val key: (index: Int, value: ShiftMember) -> Any,
    private val items: List<ShiftMember>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}

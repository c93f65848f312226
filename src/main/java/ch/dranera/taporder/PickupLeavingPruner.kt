package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * After the exit animation, drop each still-leaving removal from the displayed list
 * (preserving its order) and un-mark it. The same-generation check discards tombstones a newer
 * diff superseded.
 */
internal suspend fun pruneLeaving(
    newlyRemoved: List<PickupNumberEntry>,
    appeared: HashSet<String>,
    gen: Int,
    leaving: MutableState<Map<String, Int>>,
    shown: MutableState<List<PickupNumberEntry>>,
) {
    // Same length as the exit animation.
    delay(250L)
    // Keep only keys still tagged with this diff's generation. A newer diff that re-tagged or
    // un-marked a key leaves it untouched.
    val keys = newlyRemoved.map { it.key }.filter { leaving.value[it] == gen }.toSet()
    if (keys.isNotEmpty()) {
        shown.value = shown.value.filterNot { it.key in keys }
        leaving.value = leaving.value - keys
        // Forgetting the key lets a later reappearance pop in again.
        appeared.removeAll(keys)
    }
}

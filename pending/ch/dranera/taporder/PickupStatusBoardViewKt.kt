/*
 * Helpers that read and write Compose State holders, plus restart entry points that call each
 * pickup status composable again with the arguments it was given before. The setters replace a
 * MutableState's value wholesale, and the readers return its current value. Each restart function
 * passes its arguments through in the same order and rebuilds only the changed flags. Any change
 * to a composable's parameter list must be mirrored in its restart function.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private fun setBoardSnapshot(state: MutableState<PickupStatusSnapshot>, snapshot: PickupStatusSnapshot) {
    state.value = snapshot
}

private fun operatorStripColor(state: State<Color>): Color = state.value

internal fun columnFloatValue(state: State<Float>): Float = state.value

/**
 * The list reference is stored as given, not copied, so later mutation of that list by the caller
 * would be visible through the state.
 */
internal fun setColumnEntries(state: MutableState<List<PickupNumberEntry>>, entries: List<PickupNumberEntry>) {
    state.value = entries
}

internal fun setColumnKeyMap(state: MutableState<Map<String, Int>>, keyMap: Map<String, Int>) {
    state.value = keyMap
}

// The restart functions below re-invoke a composable on recomposition, marking the caller's
// changed flags as forced.
internal fun restartPickupStatusBoardView(
    pairing: PickupStatusPairing,
    onClose: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // The expression changed or 1 sets the lowest bit before updateChangedFlags processes the
    // flags. For example, changed = 6 becomes 7, while an odd value stays the same.
    PickupStatusBoardView(pairing, onClose, composer, updateChangedFlags(changed or 1))
}

internal fun restartPickupStatusColumn(
    title: String,
    subtitle: String,
    numbers: List<Int>,
    color: Long,
    emphasized: Boolean,
    secondaryColor: Long,
    firstSize: Float,
    secondSize: Float,
    modifier: Modifier,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    // The color and secondaryColor values stay packed as Long, and default is forwarded untouched,
    // so the column receives the same bitmask it was restarted with.
    PickupStatusColumn_69SOnhE(
        title, subtitle, numbers, color, emphasized, secondaryColor, firstSize, secondSize, modifier, composer,
        updateChangedFlags(changed or 1), default
    )
}

internal fun restartPickupStatusColumns(
    snapshot: PickupStatusSnapshot,
    modifier: Modifier,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    PickupStatusColumns(snapshot, modifier, composer, updateChangedFlags(changed or 1), default)
}

internal fun restartPickupStatusDisconnectedByHostOverlay(
    onClose: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    PickupStatusDisconnectedByHostOverlay(onClose, composer, updateChangedFlags(changed or 1))
}

internal fun restartPickupStatusDisconnectedOverlay(
    flag: Boolean,
    onAction: () -> Unit,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    // This overlay's restart also forwards default, which matches the extra parameter its callee
    // takes.
    PickupStatusDisconnectedOverlay(flag, onAction, composer, updateChangedFlags(changed or 1), default)
}

internal fun restartPickupStatusOperatorStrip(
    firstFlag: Boolean,
    secondFlag: Boolean,
    thirdFlag: Boolean,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    PickupStatusOperatorStrip(
        firstFlag, secondFlag, thirdFlag, onFirstAction, onSecondAction, composer,
        updateChangedFlags(changed or 1), default
    )
}

internal fun restartPickupStatusRejectedOverlay(
    onClose: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    PickupStatusRejectedOverlay(onClose, composer, updateChangedFlags(changed or 1))
}

internal fun restartPickupStatusSettingsView(
    settingValue: Int,
    socket: DisplayRelaySocket,
    state: MutableState<Boolean>,
    firstText: String,
    secondText: String,
    onAction: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // The same socket and MutableState instances are passed back, so the restarted settings view
    // keeps sharing them with whatever created them.
    PickupStatusSettingsView(
        settingValue, socket, state, firstText, secondText, onAction, composer,
        updateChangedFlags(changed or 1)
    )
}

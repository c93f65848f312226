package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground

// Search field of the recent sales view.
// It draws the field with its placeholder, the text, and a clear button that
// appears once text has been entered.
@Composable
private fun RecentSalesSearchField(text: String, onTextChange: (String) -> Unit) {
    val focusManager = LocalFocusManager.current
    // Modifier order matters: the first padding is an outer margin, clip and background then paint
    // the rounded box, and the second padding insets the content inside it.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SymbolIcon("magnifyingglass", tint = Color.secondaryLabel, size = 17.dp)
        // weight(1f) gives the field all width left between the two icons.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits under the field in the same Box, so it starts where typed text
            // would, and it is shown only while the text is empty.
            if (text.isEmpty()) Text("Suchen (Aufführung, Zahlart, Zeit, Status …)",
                color = Color.placeholderText, style = AppFont.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The Search key only clears focus, which hides the keyboard; filtering already
            // follows each change. Keying the remember on focusManager keeps the same lambda
            // across recompositions.
            BasicTextField(text, onTextChange, Modifier.fillMaxWidth(),
                textStyle = AppFont.body.copy(color = Color.label), singleLine = true,
                cursorBrush = SolidColor(Color.accentColor), keyboardActions = KeyboardActions(onSearch = remember<KeyboardActionScope.() -> Unit>(focusManager) { { focusManager.clearFocus() } }),
                keyboardOptions = KeyboardOptions(KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Search))
        }
        if (text.isNotEmpty()) {
            val src = remember { MutableInteractionSource() }
            // Clearing to "" makes the next composition drop this button.
            val clear = remember(onTextChange) { { onTextChange("") } }
            Box(Modifier.clickable(interactionSource = src, indication = null, onClick = clear)) {
                SymbolIcon("xmark.circle.fill", contentDescription = "Suche löschen", tint = Color.secondaryLabel, size = 17.dp)
            }
        }
    }
}

package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGray4
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight
import kotlinx.coroutines.Job

/**
 * Full-width confirm button. It can be tapped only while canConfirm is true, and is grey
 * otherwise.
 */
@Composable
private fun confirmButton(
    hasSelection: Boolean,
    canConfirm: Boolean,
    quoteState: BonQuoteState,
    service: LoginWebSocketService,
    onConfirm: (List<BonRedemptionDraft>, BonQuote) -> Unit,
    drafts: MutableState<List<BonRedemptionDraft>>,
    initialDrafts: MutableState<List<BonRedemptionDraft>>,
    pendingQuoteJob: MutableState<Job?>
) {
    // The same source goes to pressable and clickable, so the press effect follows the real
    // clicks. The default indication is switched off because of this.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier.fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp)
            .padding(top = 8.dp),
    ) {
        // With a selection, the button uses a bigger bold title and more vertical padding (20 dp
        // instead of 16 dp).
        val titleStyle = if (hasSelection) AppFont.title3.weight(FontWeight.Bold) else AppFont.headline
        Text(
            text = "Bon anrechnen",
            modifier = Modifier.fillMaxWidth()
                .pressable(interactionSource = interactionSource)
                .clip(RoundedCornerShape(14.dp))
                .background(if (canConfirm) Color.systemOrange else Color.systemGray)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = canConfirm,
                    role = Role.Button,
                    onClick = {
                        val quote = quoteState.quote
                        // Only confirm when the quote belongs to the current selection
                        if (canConfirm && quote != null &&
                            draftsSnapshot(drafts) == selectedDrafts(initialDrafts)
                        ) {
                            Haptics.medium()
                            // Cancel any quote request still in flight before the state is reset,
                            // so that no late result can refill the quote after the user has
                            // confirmed.
                            pendingJob(pendingQuoteJob)?.cancel()
                            resetBonQuoteState(service)
                            // The equality check above makes this list equal to the snapshot of
                            // the current drafts, so the quote and the drafts passed on belong
                            // together.
                            onConfirm(selectedDrafts(initialDrafts), quote)
                        }
                    },
                )
                .padding(vertical = if (hasSelection) 20.dp else 16.dp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = titleStyle,
        )
    }
}

@Composable
private fun BonRoundedBorderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.systemBackground)
            .border(1.dp, Color.systemGray4, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 7.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is shown only while the text is empty. The Box stacks the field on top
        // of it, so typing hides it.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                style = AppFont.body,
                color = Color.placeholderText,
            )
        }
        // This is a single-line field. The keyboard's Done action calls onDone instead of adding a
        // new line.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = AppFont.body.copy(color = Color.label),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            cursorBrush = SolidColor(Color.accentColor),
        )
    }
}

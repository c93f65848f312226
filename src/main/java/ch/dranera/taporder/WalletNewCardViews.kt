/*
 * Builds the Compose pieces that the wallet card screens put together: a gradient card preview,
 * grouped form sections with inset dividers and text rows, a preset amount grid with a free-typed
 * amount row, payment-method tiles, buttons, a bottom bar, an Aztec code panel and a centered
 * header. Values and selections come in as parameters, and every change goes back out through
 * callbacks such as onValueChange, onTextChange and onSelect. Typed amounts pass through
 * walletSanitizeAmount before they reach the caller. Method tiles take their icon, label and tint
 * from walletMethodLook. Tiles and buttons share walletPressableClick, which joins the press
 * effect and a ripple-free click on one interaction source.
 */
package ch.dranera.taporder

import androidx.compose.runtime.remember
import ch.dranera.taporder.core.pressable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.composed
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.brandIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemPurple
import ch.dranera.taporder.core.tertiaryLabel
import ch.dranera.taporder.core.tertiarySystemGroupedBackground
import ch.dranera.taporder.core.weight

/**
 * Shared building blocks of the wallet card screens: card preview, grouped form rows,
 * amount and payment-method pickers, buttons and headers.
 */

/** The code placeholder shown while no code is known (five groups of four dots). */
const val WALLET_CODE_PLACEHOLDER = "•••• •••• •••• •••• ••••"

/** The code card preview — brand gradient with header, code, holder and amount. */
@Composable
fun WalletCardPreview(
    code: String?,
    eventName: String?,
    holder: String?,
    amountText: String?,
    modifier: Modifier = Modifier,
) {
    // One shape serves the shadow, the clip and the outline of the card, so all three follow the
    // same 20 dp corners.
    val shape = RoundedCornerShape(20.dp)
    // Width is capped at 340 dp, and the aspect ratio sets the height from that width. At 340 dp
    // the card is about 214 dp tall. The shadow comes before the clip so it is drawn outside the
    // clipped area. Padding comes after the background so the gradient fills the 20 dp inset too.
    Column(
        modifier = modifier
            .widthIn(max = 340.dp)
            .fillMaxWidth()
            .aspectRatio(1.586f)
            .shadow(
                12.dp,
                shape,
                ambientColor = Color.Black.copy(alpha = 0.25f),
                spotColor = Color.Black.copy(alpha = 0.25f),
            )
            .clip(shape)
            .background(Brush.brandIcon)
            .padding(20.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Card header: wallet glyph + fixed "Wertkarte" label, event name as subtitle.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The glyph and label are centered on each other vertically, with 8 dp between them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SymbolIcon("wallet.pass", tint = Color.White, size = 20.dp)
                Text("Wertkarte", color = Color.White, style = AppFont.headline)
            }
            // Null, empty or whitespace-only event names drop the subtitle line completely, so the
            // header shrinks rather than leaving a blank row.
            if (!eventName.isNullOrBlank()) {
                Text(
                    eventName,
                    color = Color.White.copy(alpha = 0.8f),
                    style = AppFont.subheadline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Card body: code, then holder leading and amount trailing.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A known code goes through WalletPayload.formatCode and shows in full white. Null
            // shows the placeholder at 70% alpha. Step-based auto-size shrinks the text from 20 sp
            // toward 12 sp in 0.5 sp steps until it fits on one line, so long codes are not cut
            // off.
            Text(
                code?.let { WalletPayload.formatCode(it) } ?: WALLET_CODE_PLACEHOLDER,
                color = if (code != null) Color.White else Color.White.copy(alpha = 0.7f),
                style = AppFont.system(20, FontWeight.SemiBold).copy(fontFamily = FontFamily.Monospace),
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 12.sp, maxFontSize = 20.sp, stepSize = 0.5.sp,
                ),
                maxLines = 1,
                modifier = Modifier.fillMaxWidth(),
            )
            // SpaceBetween in the outer column pushes this holder and amount row to the bottom
            // edge of the card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank holder becomes an empty string instead of removing the Text. The
                // weighted cell still takes the leading space, which keeps the amount at the
                // trailing edge.
                Text(
                    holder?.takeIf { it.isNotBlank() } ?: "",
                    color = Color.White.copy(alpha = 0.85f),
                    style = AppFont.footnote.weight(FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // With a null amount only the holder shows. Monospaced digits keep the amount the
                // same width as its digits change.
                if (amountText != null) {
                    Text(
                        amountText,
                        color = Color.White,
                        style = AppFont.headline.monospacedDigit(),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** A grouped section: title row with an optional trailing note, rounded content card, optional footer. */
@Composable
fun WalletFormSection(
    title: String,
    trailing: String? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The 6 dp spacing separates the title row, the card and the footer from one another.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The 16 dp side padding lines the title up with the text inside the rounded card below.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The title takes all spare width, which pushes the optional trailing note to the end
            // of the row.
            Text(
                title,
                color = Color.secondaryLabel,
                style = AppFont.footnote.weight(FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
            )
            // Bottom alignment sets the note's bottom edge level with the title's.
            if (trailing != null) {
                Text(trailing, color = Color.tertiaryLabel, style = AppFont.footnote)
            }
        }
        // Clipping to 14 dp corners keeps each row's content and dividers inside the rounded card
        // background.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.secondarySystemGroupedBackground),
        ) {
            // Rows go straight into this column, so callers place WalletFormDivider between rows
            // themselves.
            content()
        }
        // Without a footer, nothing is added below the card, not even spacing.
        if (footer != null) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Footer content is stacked with 4 dp gaps, inset 16 dp like the title.
                footer()
            }
        }
    }
}

/** Inset divider within a form section — indented past the icon column. */
@Composable
fun WalletFormDivider() {
    // The 52 dp start inset is the 16 dp row padding plus the 24 dp icon cell plus 12 dp of
    // spacing. The divider therefore starts exactly where the text of WalletFormField and
    // WalletCustomAmountRow begins.
    HorizontalDivider(
        Modifier.padding(start = 52.dp),
        color = Color.separator,
    )
}

/** One form row: fixed-width icon cell + text field; the icon turns orange when [requiredMissing]. */
@Composable
fun WalletFormField(
    icon: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    capitalization: KeyboardCapitalization,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    requiredMissing: Boolean = false,
) {
    // The focus manager is read here so the keyboard actions below can move or clear focus.
    val focusManager = LocalFocusManager.current
    // The 50 dp minimum height and 16 dp padding match WalletCustomAmountRow, so both row kinds
    // stack evenly in one section.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A fixed 24 dp cell keeps every row's text at the same x, whatever the icon's own width.
        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            SymbolIcon(
                name = icon,
                size = 17.dp,
                tint = if (requiredMissing) Color.systemOrange else Color.secondaryLabel,
            )
        }
        // The 13 dp vertical padding, together with the 50 dp minimum, sets the row height around
        // the single-line field.
        Box(Modifier.weight(1f).padding(vertical = 13.dp), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn first and only while the value is empty. The text field is
            // drawn on top of it, so the cursor appears over the hint.
            if (value.isEmpty()) {
                Text(placeholder, color = Color.placeholderText, style = AppFont.body, maxLines = 1)
            }
            // The field is stateless: it shows value, and typed text reaches the screen only
            // through onValueChange.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = AppFont.body.copy(color = Color.label),
                keyboardOptions = KeyboardOptions(
                    capitalization = capitalization,
                    // No autocorrect for e-mail input.
                    autoCorrectEnabled = keyboardType != KeyboardType.Email,
                    keyboardType = keyboardType,
                    imeAction = imeAction,
                ),
                // Next moves focus to the next row; Done dismisses the keyboard.
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Down) },
                    onDone = { focusManager.clearFocus() },
                ),
                cursorBrush = SolidColor(Color.accentColor),
            )
        }
    }
}

/** Preset amount grid of 48 dp accent tiles: one row for up to four presets, otherwise three per row. */
@Composable
fun WalletPresetGrid(
    presets: List<Double>,
    isSelected: (Double) -> Boolean,
    label: (Double) -> String,
    onSelect: (Double) -> Unit,
) {
    // Up to four presets fill one row, each with its own column. More presets wrap three per row.
    // An empty list is forced to one column because chunked rejects a size of zero. With that list
    // no rows are drawn.
    val columns = if (presets.size <= 4) presets.size.coerceAtLeast(1) else 3
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // For example, five presets give rows of three and two.
        for (row in presets.chunked(columns)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every tile is weighted equally, so tiles in a row share its width.
                row.forEach { preset ->
                    val selected = isSelected(preset)
                    // Selected tiles get a solid accent fill. Others get a 12% accent tint.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                if (selected) Color.accentColor else Color.accentColor.copy(alpha = 0.12f),
                            )
                            .walletPressableClick {
                                // The haptic fires first, then the chosen preset goes to onSelect.
                                // Selection state comes back through isSelected on the next
                                // composition.
                                Haptics.selection()
                                onSelect(preset)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The text turns white on the solid fill and accent on the tint, so it
                        // keeps its contrast either way.
                        Text(
                            label(preset),
                            color = if (selected) Color.White else Color.accentColor,
                            style = AppFont.title3.weight(FontWeight.Bold).monospacedDigit(),
                            maxLines = 1,
                        )
                    }
                }
                // Short last rows are padded with weighted spacers. With five presets the second
                // row gets one spacer, so its two tiles keep the width of the tiles above.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The custom-amount row: icon + fixed title + a typed `CHF` amount, filtered by [walletSanitizeAmount]. */
@Composable
fun WalletCustomAmountRow(
    text: String,
    active: Boolean,
    onTextChange: (String) -> Unit,
) {
    // The focus manager lets Done dismiss the keyboard.
    val focusManager = LocalFocusManager.current
    // Same height, padding and icon cell as WalletFormField, so the row lines up with fields and
    // dividers.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon takes the accent tint when the caller marks the custom amount active, and
        // secondaryLabel otherwise.
        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            SymbolIcon(
                name = "banknote",
                size = 17.dp,
                tint = if (active) Color.accentColor else Color.secondaryLabel,
            )
        }
        // The fixed title takes the spare width, pushing the currency label and the input to the
        // trailing edge.
        Text("Anderer Betrag", color = Color.label, style = AppFont.body, modifier = Modifier.weight(1f))
        Text("CHF", color = Color.secondaryLabel, style = AppFont.body)
        // The 96 dp input box keeps a fixed width, so the currency label does not shift as digits
        // are typed.
        Box(Modifier.width(96.dp).padding(vertical = 13.dp), contentAlignment = Alignment.CenterEnd) {
            // Placeholder and field share this style, right-aligned with monospaced digits, so the
            // hint sits exactly where typed digits will appear.
            val fieldStyle = AppFont.headline.monospacedDigit()
                .copy(color = Color.label, textAlign = TextAlign.End)
            if (text.isEmpty()) {
                Text(
                    "0.00",
                    style = fieldStyle.copy(color = Color.placeholderText),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // A keystroke that walletSanitizeAmount rejects never reaches onTextChange. The text
            // parameter therefore stays the same and the field keeps its old content.
            BasicTextField(
                value = text,
                onValueChange = { raw ->
                    val sanitized = walletSanitizeAmount(raw)
                    if (sanitized != null) onTextChange(sanitized)
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = fieldStyle,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                cursorBrush = SolidColor(Color.accentColor),
            )
        }
    }
}

/**
 * Numeric rules for the custom-amount field: `.` / `,` separators, ≤6 whole digits,
 * ≤2 fraction digits. Returns the cleaned value when valid, `null` to reject the
 * keystroke. Leading zeros collapse ("0007" → "7").
 */
fun walletSanitizeAmount(raw: String): String? {
    // A comma becomes a dot first, so both separators count toward the single-dot rule and the
    // result always uses a dot.
    val work = raw.replace(",", ".")
    // Any character that is not a digit or a dot is silently dropped rather than rejected, so
    // "1a2" becomes "12".
    val filtered = work.filter { it.isDigit() || it == '.' }
    // A second separator rejects the whole change. "1.2.3" returns null.
    if (filtered.count { it == '.' } > 1) return null
    // The part before the dot is the whole part and the part after it is the fraction. With no
    // dot, the fraction is empty.
    val dot = filtered.indexOf('.')
    val whole = if (dot >= 0) filtered.substring(0, dot) else filtered
    val frac = if (dot >= 0) filtered.substring(dot + 1) else ""
    // Limits are checked after filtering. "1234567" (seven whole digits) and "12,345" (three
    // fraction digits) both return null.
    if (whole.length > 6 || frac.length > 2) return null
    // Leading zeros are stripped. If nothing is left, the result is "0", except for a fully empty
    // input without a dot, which stays "" so the placeholder shows again. So "000" gives "0", ".5"
    // gives "0.5" and "" gives "".
    val trimmedWhole = whole.trimStart('0').ifEmpty { if (whole.isEmpty() && dot < 0) "" else "0" }
    // A trailing dot is kept while typing. "5." returns "5." so the fraction can follow.
    return if (dot >= 0) "$trimmedWhole.$frac" else trimmedWhole
}

/** Icon, label and tint per payment method. */
fun walletMethodLook(method: String): Triple<String, String, Color> = when (method) {
    "card" -> Triple("wave.3.right.circle.fill", "Tap to Pay", Color.systemBlue)
    "twint" -> Triple("qrcode", "Twint", Color.systemPurple)
    else -> Triple("banknote", "Barzahlung", Color.systemGreen)
}

/** A row of payment-method tiles: 2 dp border in the method's tint when selected, icon above label. */
@Composable
fun WalletMethodChips(
    methods: List<String>,
    selected: String?,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Tiles sit on a 12 dp inset with 8 dp gaps, like the preset grid.
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each method gets an equal-width tile, so n methods split the row into n parts.
        methods.forEach { method ->
            val (icon, label, tint) = walletMethodLook(method)
            // A null selected matches no tile, so all tiles show unselected.
            val isSelected = method == selected
            // The 40% alpha and the disabled click use the same enabled flag, so faded tiles never
            // respond to taps. Unselected tiles draw a transparent border, so the modifier chain
            // stays the same in both states.
            Column(
                Modifier
                    .weight(1f)
                    .height(64.dp)
                    .alpha(if (enabled) 1f else 0.4f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isSelected) tint.copy(alpha = 0.15f) else Color.tertiarySystemGroupedBackground,
                    )
                    .border(2.dp, if (isSelected) tint else Color.Transparent, RoundedCornerShape(12.dp))
                    .walletPressableClick(enabled = enabled) {
                        // The haptic comes before the callback. The caller decides whether
                        // selected changes.
                        Haptics.selection()
                        onSelect(method)
                    },
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon always uses the method's tint. Only the background, border and label
                // color change with selection.
                SymbolIcon(icon, tint = tint, size = 22.dp)
                Text(
                    label,
                    color = if (isSelected) tint else Color.label,
                    style = AppFont.footnote.weight(FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** A full-width 52 dp button: accent fill (or grouped fill when [secondary]),
 *  disabled state fades to 40%. */
@Composable
fun WalletPrimaryButton(
    title: String,
    enabled: Boolean = true,
    secondary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, so its size or padding wraps the button's own 52 dp
    // height and fill.
    Box(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(14.dp))
            .background(if (secondary) Color.secondarySystemGroupedBackground else Color.accentColor)
            .walletPressableClick(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // On the accent fill the title is white. On the secondary grouped fill it is accent.
        Text(
            title,
            color = if (secondary) Color.accentColor else Color.White,
            style = AppFont.headline.monospacedDigit(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}

/**
 * Bottom bar: system-grouped background with a top hairline, optional centered
 * status line, content limited to a max width of 520.
 */
@Composable
fun WalletBottomBar(
    status: String? = null,
    content: @Composable () -> Unit,
) {
    // The background spans the full width, including the area behind the navigation bar.
    Column(Modifier.fillMaxWidth().background(Color.systemGroupedBackground)) {
        // The hairline on top separates the bar from the scrolling content above it.
        HorizontalDivider(color = Color.separator)
        // Navigation-bar padding comes before the 12 dp bottom padding, so the content sits 12 dp
        // above the system bar, not under it.
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On wide screens the column is capped at 520 dp and centered by the outer column.
            Column(
                Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null status removes the line, and with it the 8 dp gap above the content.
                if (status != null) {
                    Text(
                        status,
                        color = Color.secondaryLabel,
                        style = AppFont.caption,
                        textAlign = TextAlign.Center,
                    )
                }
                // The caller's buttons go below the status line, with 8 dp between them.
                content()
            }
        }
    }
}

/**
 * A white card with the Aztec code at [size], a centered [hint] line and an
 * optional [extra] line.
 */
@Composable
fun WalletAztecPanel(
    payload: String,
    size: Dp,
    hint: String,
    extra: String?,
) {
    // The panel stays white whatever the surrounding theme, with 22 dp padding around the code.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The code is drawn at the size the caller passes. The panel width does not scale it.
        AztecCodeView(payload, size)
        Text(
            hint,
            color = Color.secondaryLabel,
            style = AppFont.subheadline,
            textAlign = TextAlign.Center,
        )
        // Null or empty extra text removes the second line. Whitespace-only text is still shown.
        if (!extra.isNullOrEmpty()) {
            Text(
                extra,
                color = Color.secondaryLabel,
                style = AppFont.footnote,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** A centered header: icon, title and optional subtitle. */
@Composable
fun WalletScreenHeader(
    icon: String,
    iconColor: Color,
    title: String,
    subtitle: String?,
    iconSize: Dp = 30.dp,
) {
    // Icon, title and subtitle are stacked and centered, with 8 dp between them.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The same size goes to both the icon and its modifier, so the layout box matches the
        // icon.
        SymbolIcon(icon, tint = iconColor, modifier = Modifier.size(iconSize), size = iconSize)
        Text(
            title,
            color = Color.label,
            style = AppFont.title3.weight(FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        // A null subtitle drops the line. Monospaced digits keep number-bearing subtitles steady
        // in width.
        if (subtitle != null) {
            Text(
                subtitle,
                color = Color.secondaryLabel,
                style = AppFont.subheadline.monospacedDigit(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Tap target of the wallet tiles and buttons: press scale/dim, no ripple, disabled when [enabled] is false. */
private fun Modifier.walletPressableClick(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    composed {
        // composed gives each call site its own remembered interaction source. That one source
        // goes to both pressable and clickable, so the press effect receives the presses that
        // clickable emits. A null indication removes the ripple.
        val interactionSource = remember { MutableInteractionSource() }
        this
            .pressable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
    }

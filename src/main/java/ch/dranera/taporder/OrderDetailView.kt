/*
 * Renders the detail screen for one order and the pieces it is built from. The screen prefers the
 * service's current copy of the order and derives item counts and paid and open sums from its
 * items. Those values are passed into a column of cards and an action list. Two boolean
 * MutableState objects are created at the top and handed down. The question card sets one of them
 * to open a sheet with a prefilled message. The Twint card sets the other to show a full-screen QR
 * overlay, which its close button and the system back gesture reset.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.systemGroupedBackground
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import androidx.compose.ui.text.font.FontWeight
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.formatDateTimeShort
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.systemTeal
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import ch.dranera.taporder.core.drawableId
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.monospacedDigit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.key
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.fmtChf
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.accentColor
import java.util.ArrayList
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.sizeIn

// Detail screen for one order: its cards, the support-question sheet and the full-screen TWINT QR view.
@Composable
fun OrderDetailView(
    order: ServerOrderModel,
    onClose: () -> Unit,
    onResumePayment: (() -> Unit)? = null,
    onShowReceipt: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onStorno: (() -> Unit)? = null,
) {
    // The service comes from a composition local, so any caller must provide LocalLoginService
    // above this screen.
    val service = LocalLoginService.current
    val config = LocalConfiguration.current
    // The 600 dp width threshold only changes the QR sizing below; the card layout is the same on
    // both sizes.
    val isTablet = config.screenWidthDp >= 600
    // Each flag is kept as a MutableState object, not only as a delegated var, so child cards can
    // receive the object and set its value directly.
    val rueckfrageState = remember { mutableStateOf(false) }
    var rueckfrageOffen by rueckfrageState
    val qrVollbildState = remember { mutableStateOf(false) }
    var qrVollbild by qrVollbildState
    // This looks up the entry in service.orders with the same id and falls back to the passed
    // order when none matches. All cards, sums and the sheet text read this copy, while the header
    // title uses order.id, which is the same id.
    val aktuell = service.orders.firstOrNull { it.id == order.id } ?: order
    // anzahl and bezahlt count units, not rows. For example, one item with quantity 3 and
    // paidQuantity 1 gives anzahl 3 and bezahlt 1.
    val anzahl = aktuell.items.sumOf { it.quantity }
    val bezahlt = aktuell.items.sumOf { it.paidQuantity }
    // These sums go over the same items. At price 4.5 with quantity 3 and paidQuantity 1,
    // betragBezahlt is 4.5 and betragOffen is 9.0. maxOf(0, ...) makes an item with more paid than
    // ordered units add 0 to the open sum instead of a negative amount.
    val betragBezahlt = aktuell.items.sumOf { it.paidQuantity * it.itemPrice }
    val betragOffen = aktuell.items.sumOf { maxOf(0, it.quantity - it.paidQuantity) * it.itemPrice }
    // Surrounding whitespace is trimmed and a blank path becomes null. This keeps a configured but
    // empty path from counting as a QR source.
    val twintQrPath = service.eventSettings?.twintQrPath?.trim()?.takeIf { it.isNotEmpty() }
    // All three conditions must hold. When eventSettings is null, the contains check compares null
    // with true and yields false, so no Twint card is shown.
    val zeigeTwint = aktuell.isUnpaid && service.eventSettings?.paymentMethods?.contains("twint") == true && twintQrPath != null
    val zahlungsdetails = PaymentDetailsText.summary(aktuell)
    // The QR size comes from the shorter screen side. On a 390×844 phone, verfuegbar is 390,
    // qrBreite is 241.8 and qrHoehe is 300, so maxQr is 241.8 dp. On an 800×1280 tablet, 800 ×
    // 0.42 = 336 is below 360, so maxQr is 336 dp.
    val verfuegbar = kotlin.math.min(config.screenWidthDp, config.screenHeightDp).toFloat()
    val qrBreite = if (isTablet) verfuegbar * 0.42f else verfuegbar * 0.62f
    val qrHoehe = if (isTablet) 360f else 300f
    val maxQr = kotlin.math.min(qrBreite, qrHoehe).dp
    // Back closes the detail screen. While the QR overlay is composed, its own BackHandler is
    // registered later, so it takes the back event first and only closes the overlay.
    BackHandler { onClose() }

    // The outer Box stacks the sheet and the full-screen cover above the scrolling column.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.systemGroupedBackground),
        ) {
            // The panel background is drawn before statusBarsPadding, so the header colour also
            // fills the area under the status bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.appPanelBackground)
                    .statusBarsPadding(),
            ) {
                SidebarPageHeader(
                    title = "Bestellung #${order.id}",
                    onBack = onClose,
                )
            }
            // weight(1f) gives the scroll area all the height left under the header. Because
            // navigationBarsPadding comes before verticalScroll, the inset stays outside the
            // scrolling content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The content column is capped at 680 dp and centred by the parent, which keeps
                // the cards readable on wide screens.
                Column(
                    modifier = Modifier
                        .widthIn(max = 680.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The cards appear in this order, top to bottom. They all receive aktuell, so
                    // they reflect the service's copy of the order.
                    kopfKarte(aktuell, service)
                    positionenKarte(aktuell, anzahl)
                    summenKarte(aktuell, bezahlt, anzahl, betragBezahlt, betragOffen)
                    OrderPaymentDetailsCard(zahlungsdetails)
                    rueckfrageKarte(rueckfrageState)

                    // twintQrPath is checked again because the Boolean zeigeTwint does not
                    // smart-cast the path to a non-null String.
                    if (zeigeTwint && twintQrPath != null) {
                        twintKarte(maxQr, betragOffen, qrVollbildState, twintQrPath)
                    }
                    // bezahlt, the count of paid units, is passed as teilzahlungen and only
                    // decides the label of the pay button.
                    aktionen(onResumePayment, aktuell, bezahlt, onShowReceipt, onEdit, onStorno)
                }
            }
        }

        // The sheet's visibility is bound to the question flag. Dismissing it from either the
        // sheet host or the sheet itself resets that flag.
        AppSheet(
            visible = rueckfrageOffen,
            onDismiss = { rueckfrageOffen = false },
        ) {
            // The message is built when the sheet content composes, from aktuell and the open
            // amount computed above.
            NewSupportTicketSheet(
                title = "Rückfrage zu Bestellung #${aktuell.id}",
                initialMessage = rueckfrageVorlage(aktuell, betragOffen),
                onDismiss = { rueckfrageOffen = false },
            )
        }

        // Visibility also requires zeigeTwint, so the overlay hides at once when the order is no
        // longer unpaid or the Twint settings disappear, even before the effect below resets the
        // flag.
        FullScreenCover(
            visible = qrVollbild && zeigeTwint,
        ) {
            // betragOffen is the amount shown in the overlay, the same sum that the Twint card
            // shows.
            twintBackHandler(twintQrPath, betragOffen, qrVollbildState)
        }

        // The effect reruns whenever isUnpaid changes. Clearing the flag once the order is no
        // longer unpaid means the overlay does not reappear on its own if the order later turns
        // unpaid again.
        LaunchedEffect(aktuell.isUnpaid) {
            if (!aktuell.isUnpaid) {
                qrVollbild = false
            }
        }
    }
}

// Helpers that build the order detail card, a labelled info row and the status badge.

/**
 * Zahlungskarte der Bestellung aus [PaymentDetailsText.summary]: Titel, je Zahlungsteil eine Zeile
 * mit Symbol, Text und Betrag und den kleinen Datenzeilen darunter, eine Fusszeile (kassiert von)
 * und der Hinweis zur Sammelzahlung. Ohne Zeilen und ohne Hinweis erscheint keine Karte.
 */
@Composable
fun OrderPaymentDetailsCard(summary: PaymentDetailsSummary) {
    // No card is drawn when there are no detail rows and no note, so an order without payment data
    // adds no empty box.
    if (summary.details.isEmpty() && summary.note == null) return
    karte {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            Text(summary.title, style = AppFont.headline, color = Color.label)
            for (row in summary.details) {
                // Footer rows are drawn as a compact caption line, without an amount or meta
                // lines, and then the loop moves on to the next row.
                if (row.isFooter) {
                    zeile(row.icon, row.label)
                    continue
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Tip rows get a green icon, and all other rows get the secondary colour.
                        SymbolIcon(row.icon, size = 15.dp, tint = if (row.isTip) Color.systemGreen else Color.secondaryLabel)
                        Text(row.label, style = AppFont.subheadline, color = Color.label, modifier = Modifier.weight(1f))
                        // The amount column only appears for rows that carry an amount.
                        row.amount?.let { Text(fmtChf(it), style = AppFont.subheadline, color = Color.label) }
                    }
                    for (line in row.meta) {
                        // The 23 dp indent equals the 15 dp icon plus the 8 dp row spacing, so
                        // meta lines start under the label text.
                        Text(line, style = AppFont.caption, color = Color.secondaryLabel, modifier = Modifier.padding(start = 23.dp))
                    }
                }
            }
            summary.note?.let { Text(it, style = AppFont.caption, color = Color.secondaryLabel) }
        }
    }
}

/**
 * karte is the shared card container for every card on this screen: full width, 16 dp rounded
 * corners, the grouped background colour and 14 dp inner padding.
 */
@Composable
private fun karte(content: @Composable () -> Unit) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.secondarySystemGroupedBackground)
            .padding(14.dp),
    ) { content() }
}

/**
 * zeile draws one caption info row. The fixed 16 dp icon box keeps the texts of stacked rows
 * aligned even when the icons differ in width. The trailing spacer pushes the content to the
 * start.
 */
@Composable
private fun zeile(
    icon: String,
    text: String,
    color: Color = Color.secondaryLabel,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the text share the same colour, so one argument tints the whole row.
        Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) {
            SymbolIcon(name = icon, size = 12.dp, tint = color)
        }
        Text(text, style = AppFont.caption, color = color)
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun statusBadge(order: ServerOrderModel, modifier: Modifier = Modifier) {
    // Cancelled wins, then paid, delivered and prepared, in that order.
    val (color, label) = when {
        order.isCancelled -> Color.systemRed to "Storniert"
        // Either the timestamp or the status string is enough for each case. For example, status
        // "delivered" with paidAt set still shows "Bezahlt", because paid is checked first.
        order.paidAt != null || order.status == "paid" -> Color.systemGreen to "Bezahlt"
        order.deliveredAt != null || order.status == "delivered" -> Color.systemBlue to "Geliefert"
        order.preparedAt != null || order.status == "prepared" -> Color.systemOrange to "Bereit"
        else -> Color.systemGray to "Offen"
    }
    // The badge background is its own colour at 18 % alpha, under text in the full colour.
    Text(
        label,
        style = AppFont.caption.bold(),
        color = color,
        modifier = modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * chip draws a small pill with an icon and a label on a 15 % tint of the given colour. It is
 * internal, so it can also be used from other files in the module.
 */
@Composable
internal fun chip(text: String, symbol: String, color: Color) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon(symbol, size = 11.dp, tint = color)
        Text(
            text,
            style = AppFont.caption2.weight(FontWeight.SemiBold),
            color = color
        )
    }
}

/**
 * The when is used as an expression and has no else branch. Any added PrepStatus value therefore
 * fails to compile here until it gets a colour.
 */
internal fun prepFarbe(status: PrepStatus): Color = when (status) {
    PrepStatus.open -> Color.systemGray
    PrepStatus.preparing -> Color.systemOrange
    PrepStatus.ready -> Color.systemBlue
    PrepStatus.served -> Color.systemGreen
}

/**
 * Vegan and vegetarian exclude each other, and vegan is checked first, while both age labels can
 * be added. For example, an item that is vegan, vegetarian and 18+ gives ["label_vegan",
 * "label_min18"]. The strings are looked up as drawable names in positionsZeile.
 */
internal fun kennzeichnungen(item: ServerOrderItem): List<String> {
    val labels = mutableListOf<String>()
    when {
        item.isVegan -> labels += "label_vegan"
        item.isVegetarian -> labels += "label_vegetarian"
    }
    if (item.minAge16) labels += "label_min16"
    if (item.minAge18) labels += "label_min18"
    return labels
}

// Kopfkarte einer Bestellung: Nummer, Tisch, Status, Storno-Zeile und Detailzeilen
// (Bereich, Personal, Zeitpunkte, Alterskontrolle und Notiz).
@Composable
private fun kopfKarte(model: ServerOrderModel, service: LoginWebSocketService) {
    // Every detail row is optional and appears only when its value is present, so a fresh order
    // may show just the number and the badge.
    karte {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The number, the table text and the badge all use alignByBaseline, so they line
                // up on their text baselines despite the different font sizes.
                Text("#${model.id}", style = AppFont.title2.weight(FontWeight.Bold),
                    modifier = Modifier.alignByBaseline(), color = Color.label)
                val tableId = model.tableId
                if (!tableId.isNullOrEmpty()) {
                    // The table text only appears for a non-empty tableId, and the label comes
                    // from bestellTischText.
                    Text(bestellTischText(tableId), style = AppFont.headline,
                        modifier = Modifier.alignByBaseline(), color = Color.secondaryLabel)
                }
                Spacer(Modifier.weight(1f))
                statusBadge(model, Modifier.alignByBaseline())
            }

            // Storno-Banner
            if (model.isCancelled) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    SymbolIcon("xmark.octagon.fill", size = 17.dp, tint = Color.systemRed)
                    // When no name is known, the banner falls back to a plain "Storniert".
                    Text(model.cancelledByName?.let { "Storniert von $it" } ?: "Storniert",
                        style = AppFont.subheadline.weight(FontWeight.SemiBold), color = Color.systemRed)
                    Spacer(Modifier.weight(1f))
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                // Bereich vor der Erfassungszeile.
                model.sector?.takeIf { it.isNotEmpty() }?.let {
                    zeile("map", "Bereich: $it")
                }
                // Gast-Bestellung als solche markieren.
                val employeeName = model.employeeName
                // A guest order takes precedence over any employee name. Otherwise the row only
                // appears for a non-empty name.
                when {
                    model.isGuest -> zeile("person.crop.circle.badge.checkmark",
                        "Aufgenommen von: Gast (Online-Bestellung)", Color.systemTeal)
                    !employeeName.isNullOrEmpty() ->
                        zeile("person", "Aufgenommen von: $employeeName")
                }
                model.createdAt?.let {
                    zeile("clock", "Aufgenommen: " + formatDateTimeShort(it))
                }
                model.preparedAt?.let {
                    zeile("checkmark.circle", "Bereit: " + formatDateTimeShort(it))
                }
                // Ausgabezeitpunkt.
                model.deliveredAt?.let {
                    zeile("bag.badge.checkmark", "Ausgegeben: " + formatDateTimeShort(it))
                }
                model.paidAt?.let {
                    zeile("creditcard", "Bezahlt: " + formatDateTimeShort(it), Color.systemGreen)
                }
                // Storniert-Zeitpunkt neben der Storno-Zeile.
                model.cancelledAt?.let {
                    zeile("xmark.octagon", "Storniert: " + formatDateTimeShort(it), Color.systemRed)
                }
                // Alterskontrolle: geprüfte Altersstufe oder, bei aktivem Hinweis, offene Bestätigung.
                val ageLevel = model.ageCheck?.level ?: 0
                val ageCheck = model.ageCheck
                // An unconfirmed check only shows a warning when the event's age-check hint is
                // active. Otherwise nothing is drawn.
                if (ageCheck != null && ageLevel > 0) {
                    if (ageCheck.confirmed) {
                        val byTxt = ageCheck.byName?.let { " von $it" } ?: ""
                        // Both suffixes are optional. Level 16 with no name and no time gives
                        // "Alterskontrolle 16+: geprüft".
                        val atTxt = ageCheck.at?.let { " " + formatTimeShort(it) } ?: ""
                        zeile("checkmark.shield.fill", "Alterskontrolle ${ageLevel}+: geprüft$byTxt$atTxt", Color.systemGreen)
                    } else if (service.eventSettings?.appHints?.ageCheck?.isActive == true) {
                        zeile("exclamationmark.shield.fill", "$ageLevel+ nicht bestätigt", Color.systemRed)
                    }
                }
            }

            // An empty note is treated like a missing one.
            model.notes?.takeIf { it.isNotEmpty() }?.let {
                Text("Notiz: $it", style = AppFont.footnote, color = Color.secondaryLabel)
            }
        }
    }
}

// Draws one order item: quantity, name, parent and variant, prices, notes
// and a row of status chips and marking icons.
@Composable
private fun positionsZeile(item: ServerOrderItem) {
    // positionsZeile draws one item row. The layout keeps a 42 dp left column for the quantity so
    // notes and chips line up under the item name.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The 34 dp quantity width plus the 8 dp row spacing makes up the 42 dp start padding
            // used by the notes row and the chip row below.
            Text(
                "${item.quantity}\u00d7",
                modifier = Modifier
                    .width(34.dp)
                    .alignByBaseline(),
                color = Color.label,
                textAlign = TextAlign.Start,
                style = AppFont.system(15, FontWeight.Bold).monospacedDigit(),
            )
            Column(
                modifier = Modifier.alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    item.itemName,
                    color = Color.label,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                )
                // Parent name only when it differs from the item's own name
                val parentName = item.parentName
                if (!parentName.isNullOrEmpty() && parentName != item.itemName) {
                    Text(parentName, color = Color.secondaryLabel, style = AppFont.caption2)
                }
                val variantLabel = item.variantLabel
                if (!variantLabel.isNullOrEmpty()) {
                    Text(variantLabel, color = Color.secondaryLabel, style = AppFont.caption)
                }
            }
            Spacer(
                Modifier
                    .weight(1f)
                    .widthIn(min = 6.dp),
            )
            // The price column is right-aligned. Quantity 3 at price 4.5 passes 13.5 to fmt2 as
            // the line total and adds a unit line for 4.5. With quantity 1 the unit line is left
            // out.
            Column(
                modifier = Modifier.alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    fmt2(item.quantity * item.itemPrice),
                    color = Color.label,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold).monospacedDigit(),
                )
                if (item.quantity > 1) {
                    Text(
                        "\u00e0 ${fmt2(item.itemPrice)}",
                        color = Color.secondaryLabel,
                        style = AppFont.caption2.monospacedDigit(),
                    )
                }
            }
        }

        // The notes row only appears when itemNotes is non-empty.
        val itemNotes = item.itemNotes
        if (!itemNotes.isNullOrEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 42.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon("text.bubble", size = 11.dp, tint = Color.secondaryLabel)
                Text(itemNotes, color = Color.secondaryLabel, style = AppFont.caption)
                Spacer(Modifier.weight(1f))
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 42.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            chip(item.prepStatus.title, item.prepStatus.systemImage, prepFarbe(item.prepStatus))
            // The paid chip only appears once at least one unit is paid. It reads "bezahlt" when
            // paidQuantity reaches quantity, and "1 von 3 bezahlt" for paidQuantity 1 of 3.
            if (item.paidQuantity > 0) {
                chip(
                    if (item.paidQuantity >= item.quantity) "bezahlt"
                    else "${item.paidQuantity} von ${item.quantity} bezahlt",
                    "checkmark.circle",
                    Color.systemGreen,
                )
            }
            // The marking icons follow the order that kennzeichnungen returns.
            for (kennzeichen in kennzeichnungen(item)) {
                // Markings without a matching drawable are skipped
                val id = drawableId(kennzeichen)
                if (id != 0) {
                    Image(
                        painterResource(id),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
        }
    }
}

/// Liste aller Bestellpositionen.
@Composable
private fun positionenKarte(model: ServerOrderModel, anzahl: Int) {
    // The header count is anzahl, which sums quantities. Two rows with quantities 2 and 3
    // therefore show "5 Artikel".
    karte {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Positionen", color = Color.label, style = AppFont.headline)
                Spacer(modifier = Modifier.weight(1f))
                Text("$anzahl Artikel", color = Color.secondaryLabel, style = AppFont.caption)
            }
            if (model.items.isEmpty()) {
                Text(
                    "Keine Positionen erfasst.",
                    color = Color.secondaryLabel,
                    style = AppFont.subheadline,
                )
            } else {
                model.items.forEachIndexed { index, item ->
                    key(item.id) {
                        if (index > 0) {
                            HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                        }
                        positionsZeile(item)
                    }
                }
            }
        }
    }
}

/// Eine Summenzeile: links Bezeichnung, rechts Betrag.
@Composable
private fun summenZeile(titel: String, wert: Double, farbe: Color = Color.secondaryLabel) {
    // With the default colour, the title uses the secondary label colour and the amount uses the
    // primary label colour. Any other colour tints both the title and the amount.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            titel,
            color = if (farbe == Color.secondaryLabel) Color.secondaryLabel else farbe,
            style = AppFont.subheadline,
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            fmt2(wert),
            color = if (farbe == Color.secondaryLabel) Color.label else farbe,
            style = AppFont.subheadline.monospacedDigit(),
        )
    }
}

// Summary card of an order: subtotal, deductions, open or total amount and the current claim.
@Composable
private fun summenKarte(
    model: ServerOrderModel,
    paidItems: Int,
    totalItems: Int,
    paidAmount: Double,
    unpaidAmount: Double
) {
    // The thresholds 0.001 and 0.004 treat tiny floating-point leftovers as zero, so rounding
    // noise does not produce extra rows.
    karte {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            summenZeile("Zwischensumme", model.price)
            // The bon deduction is shown as a negative amount, followed by the net amount left to
            // collect.
            if (model.bonAmount > 0.001) {
                summenZeile("Bon / Helferbon", -model.bonAmount, Color.systemOrange)
                summenZeile("Zu kassieren", model.netAmount)
            }
            if (model.walletAmount > 0.001) {
                val tag = model.walletCodeShort?.let { " ($it)" } ?: ""
                summenZeile("Wertkarte Tap&Order$tag", -model.walletAmount, Color.systemTeal)
                // The rest row only appears when an amount is still left after the wallet and the
                // payment method is not "wallet". An empty method label falls back to plain
                // "Rest".
                if (model.restAmount > 0.004 && model.paymentMethod != "wallet") {
                    val restLabel = PaymentMethodLabel.text(model.paymentMethod)
                    summenZeile(if (restLabel.isEmpty()) "Rest" else "Rest $restLabel", model.restAmount)
                }
            }
            if (model.payment.accumulatedTip > 0.001)
                summenZeile("Trinkgeld", model.payment.accumulatedTip, Color.systemGreen)
            if (paidItems > 0) summenZeile("Bereits bezahlt ($paidItems von $totalItems Artikeln)", paidAmount, Color.systemGreen)
            HorizontalDivider(color = Color.separator, thickness = 0.5.dp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // An unpaid order shows the open item sum under "Noch offen", and otherwise the
                // net amount under "Total". For example, an order with 9.0 still open shows "Noch
                // offen" with 9.0, even if its netAmount is higher.
                Text(if (model.isUnpaid) "Noch offen" else "Total", style = AppFont.headline, color = Color.label)
                Spacer(Modifier.weight(1f))
                Text(fmtChf(if (model.isUnpaid) unpaidAmount else model.netAmount),
                    style = AppFont.title3.weight(FontWeight.Bold).monospacedDigit(), color = Color.label)
            }
            // Wer kassiert gerade (Claim). Nur bei offener Order.
            val claimer = model.payment.claimedByName
            // The claim row needs a claimer name, a claim that is not stale and an unpaid order.
            // It disappears as soon as any of these no longer holds.
            if (claimer != null && !model.payment.claimIsStale && model.isUnpaid) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    SymbolIcon("person.fill.checkmark", size = 12.dp, tint = Color.secondaryLabel)
                    Text("$claimer kassiert gerade", style = AppFont.caption, color = Color.secondaryLabel)
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/** Twint: Überschrift mit Betrag, antippbarer QR-Code und Hinweise. */
@Composable
private fun TwintKarteContent(payload: String, qrSectionWidth: Dp, amount: Double, showTwintQrFull: MutableState<Boolean>, ) {
    // The amount here is the open sum passed in from the detail screen.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Twint", style = AppFont.headline, color = Color.label)
            Spacer(Modifier.weight(1f))
            Text(fmtChf(amount), style = AppFont.headline.monospacedDigit(), color = Color.label)
        }
        // Tapping the QR sets the shared flag, which opens the full-screen overlay in
        // OrderDetailView. Because size comes after the 10 dp padding, the QR itself is
        // qrSectionWidth wide and the white frame is 20 dp larger.
        TwintQRView(
            qrPath = payload,
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { Haptics.light(); showTwintQrFull.value = true }
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(10.dp)
                .size(qrSectionWidth),
        )
        Text("QR des Anlasses – der Gast tippt den Betrag in Twint selbst ein. Antippen zeigt ihn gross.", style = AppFont.caption, color = Color.secondaryLabel, textAlign = TextAlign.Center)
        Text("Eine Twint-Zahlung wird erst verbucht, wenn sie in der Zahlmaske bestätigt wird.", style = AppFont.caption2, color = Color.secondaryLabel, textAlign = TextAlign.Center)
    }
}

// Card offering to ask a question about the order; tapping it sets the state flag.
@Composable private fun rueckfrageKarte(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
  // The button only sets the flag. OrderDetailView reacts to it by opening the question sheet.
  karte {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      Text("Rückfrage", color = Color.label, style = AppFont.headline)
      Text(
          "Etwas unklar an dieser Bestellung? Frage stellen – die Bestellnummer und alle Positionen werden automatisch mitgeschickt.",
          color = Color.secondaryLabel,
          style = AppFont.caption,
      )
      Row(
          Modifier
              .fillMaxWidth()
              .clip(RoundedCornerShape(12.dp))
              .background(Color.accentColor)
              .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                Haptics.light()
                state.value = true
              }
              .padding(horizontal = 14.dp, vertical = 11.dp),
          Arrangement.spacedBy(8.dp),
          Alignment.CenterVertically,
      ) {
        SymbolIcon("questionmark.bubble.fill", contentDescription = null, size = 17.dp, tint = androidx.compose.ui.graphics.Color.White)
        Text("Rückfrage stellen", color = androidx.compose.ui.graphics.Color.White, style = AppFont.subheadline.weight(FontWeight.SemiBold))
        Spacer(Modifier.weight(1f))
        SymbolIcon("chevron.right", contentDescription = null, size = 12.dp, tint = androidx.compose.ui.graphics.Color.White)
      }
    }
  }
}
// Builds the prefilled question text with order number, positions and payment details.
private fun rueckfrageVorlage(
    model: ServerOrderModel,
    amount: Double,
): String {
  // The lines are collected and joined with "\n". Empty entries become blank lines between the
  // header block, the positions, the amounts and the question.
  val zeilen = ArrayList<String>()
  val tisch = model.tableId?.let { bestellTischText(it) } ?: ""
  // The table text is appended after a middle dot only when tableId yields a non-empty label.
  zeilen.add("Bestellung #${model.id}" + if (tisch.isEmpty()) "" else " · $tisch")
  model.createdAt?.let { zeilen.add("Aufgenommen: ${formatDateTimeShort(it)}") }
  val mitarbeiter = model.employeeName
  if (model.isGuest) {
    zeilen.add("Mitarbeitende: Gast (Online-Bestellung)")
  } else if (!mitarbeiter.isNullOrEmpty()) {
    zeilen.add("Mitarbeitende: $mitarbeiter")
  }
  zeilen.add("")
  zeilen.add("Positionen:")
  for (it in model.items) {
    // Each position becomes one line. For example, 2 units of an item with the variant label
    // "Gross" give "• 2× <name> (Gross) – " followed by the fmtChf value of 2 × itemPrice.
    var line = "• ${it.quantity}× ${it.itemName}"
    it.variantLabel?.let { v -> if (v.isNotEmpty()) line += " ($v)" }
    line += " – ${(it.quantity * it.itemPrice).fmtChf()}"
    zeilen.add(line)
  }
  zeilen.add("")
  // "Total" is the gross price. The bon and wallet lines that follow are listed as parts of it
  // ("Davon").
  zeilen.add("Total: ${model.price.fmtChf()}")
  if (model.bonAmount > 0.001) zeilen.add("Davon Bon: ${model.bonAmount.fmtChf()}")
  if (model.walletAmount > 0.001) {
    val code = model.walletCodeShort?.let { " ($it)" } ?: ""
    zeilen.add("Davon Wertkarte Tap&Order: ${model.walletAmount.fmtChf()}$code")
  }
  // An unpaid order gets the payment lines and the open amount. A paid order gets the payment
  // lines when there are any, and otherwise a method line, but only if the label is non-empty.
  val zahlung = PaymentDetailsText.rueckfrageLines(model)
  if (model.isUnpaid) {
    zeilen.addAll(zahlung)
    zeilen.add("Noch offen: ${amount.fmtChf()}")
  } else if (zahlung.isNotEmpty()) {
    zeilen.addAll(zahlung)
  } else {
    val methode = PaymentMethodLabel.text(model.paymentMethod)
    if (methode.isNotEmpty()) zeilen.add("Bezahlt mit: $methode")
  }
  zeilen.add("")
  // The template ends with the question prompt, so the user types the question after the prefilled
  // context.
  zeilen.add("Meine Frage: ")
  return zeilen.joinToString("\n")
}
/**
 * twintKarte wraps the Twint content in the shared card. scale is the maximum QR size worked out
 * in OrderDetailView.
 */
@Composable private fun twintKarte(
    scale: androidx.compose.ui.unit.Dp,
    amount: Double,
    state: androidx.compose.runtime.MutableState<Boolean>,
    path: String,
): Unit {
  karte {
    TwintKarteContent(path, scale, amount, state)
  }
}

// Vollbild-Overlay für Twint: Betrag, QR-Code, Hinweis und Schliessen-Knopf.
@Composable
internal fun twintVollbild(
    betrag: Double,
    twintZeigen: MutableState<Boolean>,
    link: String
) {
    // QR-Code auf weissem Hintergrund.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // weight(1f) gives the QR all the height left between the amount, the hint and the button.
        // sizeIn caps it at 640 dp and aspectRatio keeps it square.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The text is black because the overlay background is always white, whatever the app
            // theme is.
            Text(
                text = fmtChf(betrag),
                color = Color.Black,
                style = AppFont.system(34, FontWeight.Bold, false, true).monospacedDigit()
            )
            TwintQRView(
                link,
                modifier = Modifier
                    .weight(1f)
                    .sizeIn(maxWidth = 640.dp, maxHeight = 640.dp)
                    .aspectRatio(1f)
            )
            Text(
                text = "Betrag in Twint selbst eingeben",
                color = Color.Black.copy(alpha = 0.6f),
                style = AppFont.footnote
            )
            val interaction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.accentColor)
                    .clickable(interaction, indication = null) {
                        Haptics.light()
                        // Resetting the flag hides the cover, because its visibility reads the
                        // same state.
                        twintZeigen.value = false
                    }
                    .padding(horizontal = 30.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Schliessen",
                    color = Color.White,
                    style = AppFont.headline
                )
            }
        }
    }
}

/**
 * aktionsKnopf draws a full-width action row. remember(aktion) rebuilds the click lambda only when
 * a different action is passed.
 */
@Composable
private fun aktionsKnopf(titel: String, icon: String, hintergrund: Color, vordergrund: Color, aktion: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(hintergrund)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember(aktion) {{ Haptics.light(); aktion() }},
            )
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SymbolIcon(icon, size = 17.dp, tint = vordergrund)
        Text(titel, color = vordergrund, style = AppFont.subheadline.weight(FontWeight.SemiBold))
        Spacer(Modifier.weight(1f))
        SymbolIcon("chevron.right", size = 12.dp, tint = vordergrund)
    }
}

/**
 * Each button needs its callback to be non-null, plus a state check. Pay needs an unpaid order,
 * receipt needs an order that is not cancelled and has a positive id, edit needs isEditable, and
 * storno needs an order that is not cancelled.
 */
@Composable
private fun aktionen(bezahlen: (() -> Unit)?, model: ServerOrderModel, teilzahlungen: Int, quittung: (() -> Unit)?, bearbeiten: (() -> Unit)?, stornieren: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (bezahlen != null && model.isUnpaid) {
            // When any unit is already paid, the pay button reads "Teilzahlung fortsetzen" instead
            // of the full-payment label.
            aktionsKnopf(if (teilzahlungen > 0) "Teilzahlung fortsetzen" else "Diese Bestellung bezahlen", "creditcard.fill", Color.accentColor, Color.White, bezahlen)
        }
        if (quittung != null && !model.isCancelled && model.id > 0) {
            aktionsKnopf("Quittung anzeigen", "qrcode", Color.secondarySystemGroupedBackground, Color.label, quittung)
        }
        if (bearbeiten != null && model.isEditable) {
            aktionsKnopf("Positionen bearbeiten", "pencil", Color.secondarySystemGroupedBackground, Color.label, bearbeiten)
        }
        if (stornieren != null && !model.isCancelled) {
            aktionsKnopf("Stornieren", "xmark.octagon.fill", Color.systemRed.copy(alpha = 0.12f), Color.systemRed, stornieren)
        }
    }
}

/**
 * twintBackHandler registers the back handler even when twintURL is null. In that case back still
 * resets the flag, but no overlay content is drawn.
 */
@Composable
private fun twintBackHandler(twintURL: String?, amount: Double, state: MutableState<Boolean>) {
    BackHandler { state.value = false }   // System-Zurueck schliesst den Vollbild-Modus
    if (twintURL != null) twintVollbild(amount, state, twintURL)
}

/**
 * Menschenlesbare Standort-Beschreibung einer Bestellung.
 * `9999` ist kein echter Tisch, sondern die Theke.
 */
fun bestellTischText(tableId: String): String =
    PickupNumber.label(tableId) ?: if (tableId == "9999") "Theke" else "Tisch $tableId"

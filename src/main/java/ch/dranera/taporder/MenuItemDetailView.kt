/*
 * Shows the details of one menu item in a full-height column. The header and divider stay fixed
 * while the body scrolls. Each optional fact is drawn only when the model has it, mostly through
 * DetailLine. The item's variants follow, each with its own stat looked up in the shared
 * itemPrepStats map. The view holds no state; onClose is handed to the header's back action.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed

/**
 * Artikel-Info (langes Drücken auf eine Kachel): Preis, Beschreibung, Allergene, Alters- und
 * vegan/vegetarisch-Hinweise, Depot, Bestand, Zubereitungszeit und die Varianten mit ihren Preisen.
 * [selectedCount] ist die Menge dieses Artikels im Warenkorb (null = keine Angabe).
 */
@Composable
fun MenuItemDetailView(
    item: MenuItemModel,
    stat: ItemPrepStat?,
    itemPrepStats: Map<Int, ItemPrepStat>,
    selectedCount: Int?,
    onClose: () -> Unit,
) {
    // The outer column is not scrollable, so SidebarPageHeader stays in place while only the inner
    // column scrolls.
    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        SidebarPageHeader(title = item.displayName, onBack = onClose)
        HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(fmtChf(item.price), style = AppFont.title2.bold().monospacedDigit(), color = Color.label)
                Spacer(Modifier.weight(1f))
                // A null or zero count hides the cart hint, so the price stands alone.
                if (selectedCount != null && selectedCount > 0) {
                    Text("$selectedCount im Warenkorb", style = AppFont.subheadline, color = Color.secondaryLabel)
                }
            }
            // The item line uses isEffectivelySoldOut, while the variant rows below use isSoldOut.
            if (item.isEffectivelySoldOut) {
                DetailLine("xmark.circle.fill", "Ausverkauft", Color.systemRed)
            }
            // A null or whitespace-only description draws nothing.
            item.descriptionText?.trim()?.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = AppFont.body, color = Color.label)
            }
            // A null allergens value, or one that StandAllergens.parts turns into an empty list,
            // leaves out the allergen line.
            val allergens = item.allergens?.let { StandAllergens.parts(it) }.orEmpty()
            if (allergens.isNotEmpty()) {
                DetailLine("exclamationmark.triangle.fill", "Allergene: " + allergens.joinToString(", "), Color.systemOrange)
            }
            // At most one age line is shown: 18 wins when both flags are set. The vegan and
            // vegetarian lines below follow the same else-if rule.
            if (item.minAge18) DetailLine("person.badge.shield.checkmark.fill", "Ab 18 Jahren", Color.systemRed)
            else if (item.minAge16) DetailLine("person.badge.shield.checkmark.fill", "Ab 16 Jahren", Color.systemOrange)
            if (item.isVegan) DetailLine("leaf.fill", "Vegan", Color.systemGreen)
            else if (item.isVegetarian) DetailLine("leaf.fill", "Vegetarisch", Color.systemGreen)
            if (item.hasDeposit) {
                DetailLine("arrow.uturn.backward", "Depot " + fmtChf(item.depositPerUnit) + " pro Stück", Color.secondaryLabel)
            }
            // No line when stockLeft is null; a value of 0 still shows "noch 0".
            item.stockLeft?.let { DetailLine("shippingbox.fill", "Bestand: noch $it", Color.secondaryLabel) }
            // The caller passes stat separately; the map is used only for the variants below.
            stat?.let { DetailLine("clock", "Zubereitung: ${it.detailLabel}", Color.secondaryLabel) }
            if (item.hasVariants) {
                Text("Varianten", style = AppFont.headline, color = Color.label)
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground),
                ) {
                    // A divider goes before every row except the first, so none sits at the top or
                    // bottom edge of the rounded box.
                    item.variants.forEachIndexed { index, variant ->
                        if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    variant.displayName,
                                    style = AppFont.body,
                                    color = if (variant.isSoldOut) Color.secondaryLabel else Color.label,
                                )
                                // No caption when the map has no entry for this variant's id.
                                itemPrepStats[variant.itemId]?.let {
                                    Text(it.shortLabel, style = AppFont.caption, color = Color.secondaryLabel)
                                }
                            }
                            if (variant.isSoldOut) Text("ausverkauft", style = AppFont.caption, color = Color.systemRed)
                            Text(fmtChf(variant.price), style = AppFont.body.monospacedDigit(), color = Color.label)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only the icon takes the tint; the text is always drawn in the label color.
 */
@Composable
private fun DetailLine(icon: String, text: String, tint: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SymbolIcon(icon, size = 16.dp, tint = tint)
        Text(text, style = AppFont.subheadline, color = Color.label)
    }
}

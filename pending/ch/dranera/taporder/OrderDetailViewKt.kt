package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.formatDateTimeShort
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.weight

import java.util.ArrayList

// Card offering to ask a question about the order; tapping it sets the state flag.
@Composable private fun rueckfrageKarte(
    state: androidx.compose.runtime.MutableState<Boolean>,
): Unit {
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
  val zeilen = ArrayList<String>()
  val tisch = model.tableId?.let { bestellTischText(it) } ?: ""
  zeilen.add("Bestellung #${model.id}" + if (tisch.isEmpty()) "" else " · $tisch")
  model.createdAt?.let { zeilen.add("Aufgenommen: ${it.formatDateTimeShort()}") }
  val mitarbeiter = model.employeeName
  // A guest order is labelled as such even when an employee name is set.
  if (model.isGuest) {
    zeilen.add("Mitarbeitende: Gast (Online-Bestellung)")
  } else if (!mitarbeiter.isNullOrEmpty()) {
    zeilen.add("Mitarbeitende: $mitarbeiter")
  }
  zeilen.add("")
  zeilen.add("Positionen:")
  for (it in model.items) {
    var line = "• ${it.quantity}× ${it.itemName}"
    // An empty variant label is skipped, so no empty "()" is appended.
    it.variantLabel?.let { v -> if (v.isNotEmpty()) line += " ($v)" }
    // The line total is quantity times unit price, e.g. 2 × 4.5 gives 9.0 before CHF formatting.
    line += " – ${(it.quantity * it.itemPrice).fmtChf()}"
    zeilen.add(line)
  }
  zeilen.add("")
  zeilen.add("Total: ${model.price.fmtChf()}")
  // Amounts are Doubles, so 0.001 acts as a tolerance: a bon share of 0 or a rounding residue
  // below a tenth of a rappen adds no line.
  if (model.bonAmount > 0.001) zeilen.add("Davon Bon: ${model.bonAmount.fmtChf()}")
  if (model.walletAmount > 0.001) {
    val code = model.walletCodeShort?.let { " ($it)" } ?: ""
    zeilen.add("Davon Wertkarte Tap&Order: ${model.walletAmount.fmtChf()}$code")
  }
  val zahlung = PaymentDetailsText.rueckfrageLines(model)
  // Unpaid orders always end with the open amount taken from the amount parameter rather than
  // model.price, so it can differ from the total above.
  if (model.isUnpaid) {
    zeilen.addAll(zahlung)
    zeilen.add("Noch offen: ${amount.fmtChf()}")
  } else if (zahlung.isNotEmpty()) {
    zeilen.addAll(zahlung)
  } else {
    // The plain method label is a fallback used only for paid orders whose payment detail lines
    // are empty.
    val methode = PaymentMethodLabel.text(model.paymentMethod)
    if (methode.isNotEmpty()) zeilen.add("Bezahlt mit: $methode")
  }
  zeilen.add("")
  // Kept as the last line with a trailing space so the user's question follows the prefilled
  // context.
  zeilen.add("Meine Frage: ")
  return zeilen.joinToString("\n")
}
@Composable private fun twintKarte(
    scale: Float,
    amount: Double,
    state: androidx.compose.runtime.MutableState<Boolean>,
    path: String,
): Unit {
  karte {
    // The argument order differs from this function's own parameter order.
    twintKarteContent(path, scale, amount, state)
  }
}

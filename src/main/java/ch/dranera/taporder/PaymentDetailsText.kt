/*
 * Turns a server order into labelled payment rows and short text lines. summary adds rows in a
 * fixed order: bons, wallet, one row per money part, tip, deposit and a cashier footer, and then
 * adds a table-payment note. moneyParts decides which payment parts exist. It returns the recorded
 * parts, the recorded parts plus a remainder part, or a single part built from the order's method
 * and rest amount. Both summary and rueckfrageLines start from moneyParts, and the remaining
 * helpers map method, brand and wallet codes to display text.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChfPrefixed

object PaymentDetailsText {
  const val tableShare = "Anteil an Sammelzahlung"
  const val noCashDetails = "Keine Angaben zu Noten und Münzen"
  const val photosSaved = "Beleg-Fotos vorher/nachher gespeichert"

  /**
   * Row order in the result follows the order of the add calls below. Amounts at or below the
   * small thresholds (0.001, 0.004) count as zero.
   */
  fun summary(order: ServerOrderModel): PaymentDetailsSummary {
    val details = mutableListOf<PaymentDetailRow>()
    val drafts = moneyParts(order)

    var bonShown = false
    if (order.bons.isNotEmpty()) {
      // One row per distinct bon name, for example three bons named "Helfer" give "3 × Helfer".
      // The row amount is the sum of their covered amounts, rounded, and any non-blank helper
      // names are joined into one meta line.
      val grouped = order.bons.groupBy { it.name }
      for ((name, group) in grouped) {
        val helpers = group
          .mapNotNull { it.helperName?.trim()?.takeIf(String::isNotEmpty) }
        details.add(PaymentDetailRow(
          icon = "ticket.fill",
          label = "${group.size} × $name",
          amount = group.sumOf { it.coveredAmount }.round2(),
          meta = if (helpers.isEmpty()) emptyList() else listOf(helpers.joinToString(", "))
        ))
      }
      bonShown = true
    } else if (order.bonAmount > 0.001) {
      details.add(PaymentDetailRow("ticket.fill", "Bon / Helferbon", order.bonAmount))
      bonShown = true
    }

    var walletShown = false
    if (order.walletAmount > 0.001) {
      val code = order.walletCodeShort?.trim()?.takeIf(String::isNotEmpty)
      val label = if (code != null) "Wertkarte ••••$code" else "Wertkarte Tap&Order"
      val balanceBefore = order.walletBalanceBefore
      val balanceAfter = order.walletBalanceAfter
      // Precedence: a shared table wallet wins over balances. Balances are shown only when both
      // before and after are known. Otherwise a table payment still gets the share label, and in
      // every other case there is no meta.
      val balanceLabel = when {
        order.walletTableShared -> tableShare
        balanceBefore != null && balanceAfter != null ->
          "vorher ${fmtChfPrefixed(balanceBefore)} · nachher ${fmtChfPrefixed(balanceAfter)}"
        order.paymentDetails?.table != null -> tableShare
        else -> null
      }
      details.add(PaymentDetailRow(
        icon = "wallet.pass",
        label = label,
        amount = order.walletAmount,
        meta = listOfNotNull(balanceLabel)
      ))
      walletShown = true
    }

    // This is -1 when there is no card part. Only the last card row gets the card identity and
    // refund text.
    val lastCardAt = drafts.indexOfLast { it.method == "card" }
    val cardCount = drafts.count { it.method == "card" }
    // A recorded charge of 0.004 or less is treated as absent.
    val charged = order.cardCharged?.takeIf { it > 0.004 }
    for ((index, draft) in drafts.withIndex()) {
      val meta = mutableListOf<String>()
      when (draft.method) {
        "cash" -> {
          val cash = draft.cash
          if (cash != null) {
            meta.add(cashGivenLine(cash))
            val denominations = cash.denominationsText
            if (denominations.isNotEmpty()) {
              meta.add(denominations)
            }
          } else {
            meta.add(noCashDetails)
          }
        }
        "card" -> {
          val isLastCard = index == lastCardAt
          // With several card parts the combined charge is shown only on the last one
          var dataLine: String? = if (cardCount > 1 && charged != null) {
            if (isLastCard) "abgebucht insgesamt ${fmtChfPrefixed(charged)}" else null
          } else {
            // Without a recorded charge, the line uses amount plus tip, for example 20.00 + 1.50
            // gives 21.50.
            val chargedFallback = charged ?: (draft.amount + draft.tip).round2()
            "abgebucht ${fmtChfPrefixed(chargedFallback)}"
          }
          if (isLastCard) {
            val extras = mutableListOf<String>()
            val identity = cardIdentity(order)
            if (identity != null) {
              extras.add(identity)
            }
            if (order.cardRefunded > 0.004) {
              extras.add("erstattet ${fmtChfPrefixed(order.cardRefunded)}")
            }
            if (extras.isNotEmpty()) {
              // The charge line (if any), identity and refund are joined with " · ". A non-last
              // card in a multi-card payment with a recorded charge ends up with no meta.
              dataLine = listOfNotNull(dataLine)
                .plus(extras.joinToString(" · "))
                .joinToString(" · ")
            }
          }
          if (dataLine != null) {
            meta.add(dataLine)
          }
        }
        "other" -> if (draft.photos) {
          meta.add(photosSaved)
        }
      }
      details.add(PaymentDetailRow(
        icon = partIcon(draft),
        label = partTitle(draft),
        amount = draft.amount,
        meta = meta
      ))
    }

    // Nothing has been added to details at this point. An unpaid order with no parts, bon or
    // wallet gets an empty summary.
    if (isNotPaid(order) && drafts.isEmpty() && !bonShown && !walletShown) {
      return PaymentDetailsSummary("Zahlung", null, emptyList(), emptyList())
    }

    val tip = tipAmount(order, drafts)
    if (tip > 0.001) {
      details.add(PaymentDetailRow("hand.thumbsup.fill", "Trinkgeld", tip, isTip = true))
    }
    if (order.depositAmount > 0.001) {
      details.add(PaymentDetailRow(
        icon = "arrow.uturn.backward",
        label = "Depot",
        amount = order.depositAmount,
        meta = if (order.depositReturnedAmount > 0.001) {
          listOf("davon zurückgegeben ${fmtChfPrefixed(order.depositReturnedAmount)}")
        } else {
          emptyList()
        }
      ))
    }

    val paidBy = order.paidByName?.trim()?.takeIf(String::isNotEmpty)
    // The footer is added only for paid orders that already have at least one row.
    if (!isNotPaid(order) && paidBy != null && details.isNotEmpty()) {
      details.add(PaymentDetailRow(
        icon = "person.fill.checkmark",
        label = "Kassiert von $paidBy",
        isFooter = true
      ))
    }

    val table = order.paymentDetails?.table
    // Example: table number "4", three order ids and a total of 60 give "Sammelzahlung Tisch 4 · 3
    // Bestellungen" followed by the formatted total. The total is left out at 0.004 or less, and
    // the count is left out when there are no ids.
    val tableLine = table?.let {
      val bills = it.orderIds.size
      listOf(
        "Sammelzahlung" + if (it.number.isNotEmpty()) " Tisch ${it.number}" else ""
      ).let { parts ->
        if (bills > 0) {
          parts + if (bills == 1) "1 Bestellung" else "$bills Bestellungen"
        } else {
          parts
        }
      }.plus(if (it.total > 0.004) fmtChfPrefixed(it.total) else null)
        .filterNotNull()
        .joinToString(" · ")
    }

    return PaymentDetailsSummary(
      title = if (isNotPaid(order)) "Bisher kassiert" else "Zahlung",
      note = tableLine,
      details = details,
      drafts = drafts
    )
  }

  /**
   * Produces one line per money part. Given and change are appended only to cash parts, and they
   * use fmt2 rather than the prefixed format.
   */
  fun rueckfrageLines(order: ServerOrderModel): List<String> {
    return moneyParts(order).map { draft ->
      var line = "${partTitle(draft)} ${fmtChfPrefixed(draft.amount)}"
      draft.cash?.let { cash ->
        if (draft.method == "cash") {
          line += " (erhalten ${fmt2(cash.given)}, Rückgeld ${fmt2(cash.change)})"
        }
      }
      "Bezahlt mit: $line"
    }
  }

  fun moneyParts(order: ServerOrderModel): List<PaymentPartDraft> {
    val details = order.paymentDetails
    // A cancelled order without a paid time counts as unpaid for the checks below.
    val paid = !order.isUnpaid && !(order.isCancelled && order.paidAt == null)
    if (order.isUnpaid) {
      val parts = details?.parts.orEmpty()
      // For unpaid orders, recorded parts win. The fallback is the parts accumulated on
      // order.payment.
      return if (parts.isNotEmpty()) parts else order.payment.paymentParts
    }
    // Recorded details are used when they have parts, or when the order's method is not a money
    // method.
    if (details != null && (details.parts.isNotEmpty() || !PaymentPartDraft.isMoney(order.paymentMethod))) {
      var parts = details.parts
      if (details.table == null && paid && PaymentPartDraft.isMoney(order.paymentMethod)) {
        // Add a part for the remainder the recorded parts do not cover
        val rest = (order.restAmount - parts.sumOf { it.amount }).round2()
        // Example: rest amount 30.00 with parts summing to 25.00 adds a 5.00 part using the
        // order's method. A remainder of 0.05 or less is ignored, and so is any remainder when
        // there are no parts.
        if (parts.isNotEmpty() && rest > 0.05) {
          parts = parts + PaymentPartDraft(order.paymentMethod ?: "cash", rest)
        }
      }
      return parts
    }
    if (!paid) {
      return emptyList()
    }

    // An order without a payment method yields no parts.
    val method = order.paymentMethod?.trim()?.lowercase() ?: return emptyList()
    // An "other" payment with either photo path set is flagged so that summary shows the photos
    // line.
    val isWallet = method == "other" &&
      (order.paymentPhotoBeforePath != null || order.paymentPhotoAfterPath != null)
    // Only money methods or "online" with a positive rest produce a single part, which carries the
    // order's tip.
    return if ((PaymentPartDraft.isMoney(method) || method == "online") &&
      order.restAmount > 0.004
    ) {
      listOf(PaymentPartDraft(method, order.restAmount.round2(), tip = order.tip, photos = isWallet))
    } else {
      emptyList()
    }
  }

  fun tipAmount(
    order: ServerOrderModel,
    drafts: List<PaymentPartDraft>
  ): Double {
    // Precedence: unpaid orders use the accumulated tip. Table payments use the sum of part tips
    // when that sum is positive. Then the order's own tip is used, and the accumulated tip is the
    // last fallback.
    return when {
      isNotPaid(order) -> order.payment.accumulatedTip
      order.paymentDetails?.table != null && drafts.sumOf { it.tip } > 0.001 ->
        drafts.sumOf { it.tip }
      order.tip > 0.001 -> order.tip
      else -> order.payment.accumulatedTip
    }
  }

  /**
   * An order counts as paid if either a paid time is set or the status is "paid".
   */
  fun isNotPaid(order: ServerOrderModel): Boolean =
    order.paidAt == null && order.status != "paid"

  fun partTitle(part: PaymentPartDraft): String =
    when (part.method) {
      "cash" -> "Bar"
      "card" -> when (part.via) {
        "tap_to_pay" -> "Karte (Tap to Pay)"
        "terminal" -> "Karte (Terminal)"
        else -> "Karte"
      }
      "twint" -> "TWINT"
      "other" -> "Wertkarte (extern)"
      "online" -> "Online bezahlt"
      else -> PaymentMethodLabel.text(part.method)
    }

  /**
   * The credit card icon covers card, online and any unlisted method.
   */
  fun partIcon(part: PaymentPartDraft): String =
    when (part.method) {
      "cash" -> "banknote"
      "twint" -> "qrcode"
      "other" -> "wallet.pass"
      else -> "creditcard"
    }

  fun cashGivenLine(cash: CashPaymentDetails): String =
    "erhalten ${fmtChfPrefixed(cash.given)} · Rückgeld ${fmtChfPrefixed(cash.change)}"

  /**
   * Without non-blank last four digits there is no identity line. A recognised wallet label takes
   * precedence over the card brand.
   */
  fun cardIdentity(order: ServerOrderModel): String? {
    val last4 = order.cardLast4?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val brand = walletLabel(order.cardWallet) ?: brandLabel(order.cardBrand)
    return if (brand != null) "$brand •••• $last4" else "•••• $last4"
  }

  fun walletLabel(raw: String?): String? =
    when (raw?.trim()?.lowercase()) {
      "apple_pay" -> "Apple Pay"
      "google_pay" -> "Google Pay"
      else -> null
    }

  fun brandLabel(raw: String?): String? {
    // Unlisted brand codes are capitalised as they are, for example "discover" becomes "Discover".
    val code = raw?.trim()?.lowercase().orEmpty()
    if (code.isEmpty()) return null
    return when (code) {
      "visa" -> "Visa"
      "mastercard" -> "Mastercard"
      "american_express", "amex" -> "Amex"
      else -> code.replaceFirstChar { it.uppercase() }
    }
  }
}

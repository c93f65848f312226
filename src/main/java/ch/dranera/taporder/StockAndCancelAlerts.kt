/*
 * Draws the given content, then stacks five alert dialogs after it. Each dialog is visible only
 * while its source value is non-null: four read properties of the service, and one reads the
 * caller's resumePaidNotice state. Every button and every dismiss sets that same value back to
 * null, which hides the dialog. The two "Bestellungen öffnen" buttons also call onOpenOrders after
 * clearing. Button lists and dismiss lambdas are remembered per service or state object, so
 * recomposition reuses them unless a key changes.
 */
package ch.dranera.taporder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog

/**
 * Zeigt den Inhalt und darüber die am WebSocket-Service anhängigen Dialoge (Bestellung bleibt offen,
 * nicht genug vorhanden, Tisch belegt, Meldung an die Ausgabe fehlgeschlagen) sowie den Hinweis
 * zur erhaltenen Zusammenstellung.
 */
@Composable
fun StockAndCancelAlerts(
    service: LoginWebSocketService,
    resumePaidNotice: MutableState<String?>,
    onOpenOrders: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Content is emitted first, and the dialogs are declared after it, matching the layering
    // described above.
    content()
    AppAlertDialog(
        visible = service.cancelOrderProblem != null,
        title = "Bestellung bleibt offen",
        message = service.cancelOrderProblem.orEmpty(),
        buttons = remember(service, onOpenOrders) {
            // Keyed on onOpenOrders as well, so a new navigation callback rebuilds the list
            // instead of calling a stale one; the problem is cleared before navigating so the
            // dialog is already hidden.
            listOf(
                AlertButton("Bestellungen öffnen", onClick = {
                    service.cancelOrderProblem = null
                    onOpenOrders()
                }),
                AlertButton("OK", AlertButton.Role.Cancel, onClick = {
                    service.cancelOrderProblem = null
                }),
            )
        },
        onDismiss = remember(service) {
            {
                service.cancelOrderProblem = null
            }
        },
    )

    // Read once so visibility and message are built from the same value within this composition.
    val insufficientStock = service.insufficientStock
    // With available 0 the item is reported sold out; with available 2 and requested 5 the text
    // says only 2 are available while 5 were ordered; a null stock yields an empty message on a
    // hidden dialog.
    val insufficientMessage = insufficientStock?.let { stock ->
        if (stock.available == 0) {
            "" + stock.itemName + " ist ausverkauft.\n\nBitte aus dem Warenkorb entfernen."
        } else {
            "Von " + stock.itemName + " sind nur noch " + stock.available + " verfügbar, bestellt wurden " + stock.requested + ".\n\nBitte die Menge anpassen."
        }
    }.orEmpty()
    AppAlertDialog(
        visible = insufficientStock != null,
        title = "Nicht genug vorhanden",
        message = insufficientMessage,
        buttons = remember(service) {
            listOf(
                AlertButton("OK", AlertButton.Role.Cancel, onClick = {
                    service.insufficientStock = null
                }),
            )
        },
        onDismiss = remember(service) {
            {
                service.insufficientStock = null
            }
        },
    )

    // When tableBlocked exists but its message is null, the fixed text about an open order at this
    // table is shown instead.
    val tableBlocked = service.tableBlocked
    AppAlertDialog(
        visible = tableBlocked != null,
        title = "Tisch belegt",
        message = tableBlocked?.message ?: "An diesem Tisch ist noch eine Bestellung offen.",
        buttons = remember(service, onOpenOrders) {
            listOf(
                AlertButton("Bestellungen öffnen", onClick = {
                    service.tableBlocked = null
                    onOpenOrders()
                }),
                AlertButton("Abbrechen", AlertButton.Role.Cancel, onClick = {
                    service.tableBlocked = null
                }),
            )
        },
        onDismiss = remember(service) {
            {
                service.tableBlocked = null
            }
        },
    )

    // The fixed hint is always appended, so an empty failure text still shows a visible dialog
    // containing only the hint.
    AppAlertDialog(
        visible = service.publishOrderFailed != null,
        title = "Nicht an die Ausgabe gemeldet",
        message = (service.publishOrderFailed.orEmpty()) + "\n\nDie Bestellung ist gespeichert, die Küche sieht sie aber noch nicht. Bitte erneut auf Bestellen tippen.",
        buttons = remember(service) {
            listOf(
                AlertButton("OK", AlertButton.Role.Cancel, onClick = {
                    service.publishOrderFailed = null
                }),
            )
        },
        onDismiss = remember(service) {
            {
                service.publishOrderFailed = null
            }
        },
    )

    // resumePaidNotice belongs to the caller; this dialog only reads it and resets it to null.
    AppAlertDialog(
        visible = resumePaidNotice.value != null,
        title = "Erledigt",
        message = (resumePaidNotice.value.orEmpty()) + "\n\nDeine begonnene Zusammenstellung ist erhalten geblieben.",
        buttons = remember(resumePaidNotice) {
            listOf(
                AlertButton("OK", AlertButton.Role.Cancel, onClick = {
                    resumePaidNotice.value = null
                }),
            )
        },
        onDismiss = remember(resumePaidNotice) {
            {
                resumePaidNotice.value = null
            }
        },
    )
}

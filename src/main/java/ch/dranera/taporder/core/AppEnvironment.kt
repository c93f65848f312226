/*
 * Declares static composition locals for the login service, the ticket service and the hosting
 * activity. None has a default, so reading one outside a matching provider throws with a German
 * message naming the missing provider.
 */
package ch.dranera.taporder.core

import androidx.activity.ComponentActivity
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ch.dranera.taporder.LoginWebSocketService
import ch.dranera.taporder.TicketWebSocketService

/**
 * Because these are static locals, changing a provided value recomposes the whole provided subtree
 * rather than only its readers.
 */
val LocalLoginService: ProvidableCompositionLocal<LoginWebSocketService> =
    staticCompositionLocalOf { error("LocalLoginService wurde nicht gesetzt – CompositionLocalProvider(LocalLoginService provides …) in MainActivity fehlt.") }

val LocalTicketService: ProvidableCompositionLocal<TicketWebSocketService> =
    staticCompositionLocalOf { error("LocalTicketService wurde nicht gesetzt – CompositionLocalProvider(LocalTicketService provides …) in MainActivity fehlt.") }

val LocalActivity: ProvidableCompositionLocal<ComponentActivity> =
    staticCompositionLocalOf { error("LocalActivity wurde nicht gesetzt – CompositionLocalProvider(LocalActivity provides this) in MainActivity fehlt.") }

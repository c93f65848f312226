/*
 * Executes the request on the shared client and returns the body text, or an empty string when
 * there is none. The status code is ignored.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.HttpClients
import okhttp3.Request

internal class SaleSeatmapRequest(
    private val req: Request,
) {
    operator fun invoke(): String =
        HttpClients.shared.newCall(req).execute().use { it.body?.string() ?: "" }
}

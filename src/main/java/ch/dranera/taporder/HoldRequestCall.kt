/*
 * Runs an HTTP request on the shared client and returns the status code with the body text, which
 * is empty when there is no body.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.HttpClients
import okhttp3.Request

internal class HoldRequestCall(
    private val req: Request,
) {
    /**
     * Blocks the calling thread, and use closes the response even if reading fails.
     */
    operator fun invoke(): Pair<Int, String> =
        HttpClients.shared.newCall(req).execute().use { resp ->
            Pair(resp.code, resp.body?.string() ?: "")
        }
}

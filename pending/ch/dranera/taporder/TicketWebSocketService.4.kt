package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.string
import ch.dranera.taporder.core.value
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class TicketWebSocketService {

    /** Raised when creating a sale fails. */
    class VorortError(val code: Int, message: String) : Exception(message) {
        val domain: String = "vorort"
        val localizedDescription: String get() = message ?: ""
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate means the
     * completion runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Token of the seat hold this device currently owns on the server. */
    var saleHoldToken: String? by mutableStateOf(null)
        private set

    /** Seats covered by the current hold. */
    var saleHoldSeats: Set<String> by mutableStateOf(emptySet())
        private set

    internal var saleHoldSessionRef: String? = null
    internal var parkedSaleHoldToken: String? = null
    internal val saleHoldMutex = Mutex()
    internal var saleHoldGeneration: Long = 0
    internal var saleHoldReleaseEpoch: Long = 0
    internal var saleHoldVersion: Long = 0
    internal var saleHoldRefreshTask: Job? = null
    internal var saleSeatPollTask: Job? = null

    // MARK: - Sale creation

    /**
     * Create a sale on the ticket server for the selected seats and report the
     * checkout URL, the `saleToken`, and whether the sale is collected on this
     * device.
     */
    fun createSale(
        selections: List<SaleSelection>,
        sessionRef: String?,
        paymentMethod: String,
        completion: (Result<SaleCreateResult>) -> Unit,
    ) {
        val authToken = TapToPayContext.shared.token
        // A missing or empty auth token fails with 401 before any hold state changes, so the hold
        // refresh keeps running.
        if (authToken.isNullOrEmpty()) {
            completion(Result.failure(VorortError(401, "Nicht angemeldet.")))
            return
        }

        val seatsArr = selections.map {
            mapOf("chairKey" to it.chairKey, "variantId" to it.variantId)
        }
        val ss = SaleIdentityContext.shared.identity
        // A ticket is being sold — don't keep the held seats alive.
        stopSaleHoldRefresh()
        // Bumped on the calling thread before the coroutine starts, so the new value is set before
        // the request is built.
        saleHoldGeneration += 1

        scope.launch {
            // The lock makes this request wait for other hold work on the same mutex. The Result
            // comes out of the lock and the completion runs after it is released.
            val captured = saleHoldMutex.withLock {
                try {
                    // Read inside the lock so it reflects any hold change that finished first. A
                    // parked token is used when no live hold exists.
                    val holdToken = requestHoldToken
                    // The hold token is sent as its own form field, only when one exists.
                    val seatsJson = jsonArrayOf(seatsArr).toString()
                    var body =
                        "token=${enc(authToken)}" +
                            "&seats=${enc(seatsJson)}" +
                            "&payment_method=${enc(paymentMethod)}"
                    if (!sessionRef.isNullOrEmpty()) body += "&session=${enc(sessionRef)}"
                    ss.accountKey?.let { body += "&account_key=${enc(it)}" }
                    ss.userName?.let { body += "&user_name=${enc(it)}" }
                    ss.role?.let { body += "&role=${enc(it)}" }
                    if (holdToken != null) body += "&hold_token=${enc(holdToken)}"

                    val req = Request.Builder()
                        .url("https://ticket.shop.example/vorort_create.php")
                        .post(body.toRequestBody(FORM_URLENCODED))
                        .build()

                    val data = withContext(Dispatchers.IO) { postSaleRequest(req) }
                    // A body that is not JSON gives null and falls into the failure branch with
                    // the default message.
                    val json = try { JSONObject(data) } catch (e: Exception) { null }
                    val checkoutUrl = json?.string("url")
                    if (json != null && json.value("ok").asBool() == true && checkoutUrl != null) {
                        // Sale created — drop local hold state without releasing it.
                        clearSaleHoldLocally()
                        // Cleared so a later sale cannot send this token again.
                        parkedSaleHoldToken = null
                        Result.success(
                            SaleCreateResult(
                                checkoutUrl = checkoutUrl,
                                saleToken = json.string("saleToken") ?: "",
                                collectOnDevice = json.value("collectOnDevice").asBool() ?: false,
                            )
                        )
                    } else {
                        // The hold is parked, so a retry sends it again through requestHoldToken.
                        parkSaleHold()
                        val err = json?.string("error") ?: "Tickets konnten nicht erstellt werden."
                        Result.failure(VorortError(1, err))
                    }
                } catch (ce: CancellationException) {
                    // Rethrow to keep cooperative cancellation.
                    throw ce
                } catch (e: Exception) {
                    // Network or other errors park the hold the same way a server refusal does.
                    parkSaleHold()
                    Result.failure(e)
                }
            }
            completion(captured)
        }
    }

    /** The live hold token, or the parked one when there is no live hold. */
    internal val requestHoldToken: String? get() = saleHoldToken ?: parkedSaleHoldToken

}

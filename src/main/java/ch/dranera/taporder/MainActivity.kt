package ch.dranera.taporder

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import ch.dranera.taporder.core.AppOrientationLock
import ch.dranera.taporder.core.LocalActivity
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.LocalTicketService

/**
 * The app's only activity: creates the backend sessions, provides them to the Compose tree and
 * shows [TapOrderApp].
 */
class MainActivity : ComponentActivity() {
    internal lateinit var loginService: LoginWebSocketService
    internal lateinit var ticketService: TicketWebSocketService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppOrientationLock.shared.attach(this)
        CurrentActivityTracker.attach(this)
        loginService = LoginWebSocketService()
        ticketService = TicketWebSocketService()
        setContent {
            CompositionLocalProvider(
                LocalLoginService provides loginService,
                LocalTicketService provides ticketService,
                LocalActivity provides this,
            ) {
                TapOrderApp(loginService)
            }
        }
    }

    override fun onDestroy() {
        AppOrientationLock.shared.detach(this)
        // The sessions belong to this activity: without this their sockets would keep reconnecting.
        loginService.close()
        ticketService.close()
        super.onDestroy()
    }

    /** Results of ActivityCompat requests made without a bound launcher (AppPermissionCenter). */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != AppPermissionCenter.REQUEST_CODE) return
        AppPermissionCenter.shared.onRequestResult(
            permissions.zip(grantResults.toList()).associate { (p, r) -> p to (r == PackageManager.PERMISSION_GRANTED) }
        )
    }
}

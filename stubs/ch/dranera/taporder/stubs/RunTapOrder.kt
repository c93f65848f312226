// Launcher (not a test of the app): starts the stand-in backend and MainActivity under Robolectric,
// the app's host here, and prints what the screen shows. Run by the README's command:
//   mvn -B -ntp test -Dtest=RunTapOrder -Dsurefire.failIfNoSpecifiedTests=false [-Dtaporder.token=STAFF-SERVICE-01]
// With -Dtaporder.token the code is handed on as the scanner does, the user confirmed and the role started.
package ch.dranera.taporder.stubs

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import ch.dranera.taporder.MainActivity
import ch.dranera.taporder.core.AppPrefs
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RunTapOrder {
    private val standIn = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                StandInBackend.start().use {
                    giveDeviceInternet()
                    giveDeviceTapToPay()
                    AppPrefs.standard.edit().putBoolean("permissionsOnboardingDone", true).commit()
                    base.evaluate()
                }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun step(what: String, seconds: Int = 2) {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        }
        println("== $what")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(isRoot())[it].printToString()) }
    }

    private fun tap(text: String) {
        val nodes = compose.onAllNodesWithText(text, useUnmergedTree = true)
        if (nodes.fetchSemanticsNodes().isNotEmpty()) nodes.onLast().performClick()
    }

    @Test
    fun run() {
        compose.mainClock.autoAdvance = false
        step("welcome", 5)
        tap("Jetzt starten")
        step("login screen")
        val token = System.getProperty("taporder.token") ?: return
        compose.runOnUiThread { compose.activity.loginService.submitToken(token) }
        step("scanned user")
        tap("Weiter")
        step("instructions")
        tap("Jetzt starten")
        step("role screen", System.getProperty("taporder.seconds")?.toIntOrNull() ?: 2)
    }
}

package nz.torviro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.rules.ExternalResource
import standin.StandInServer

/** The stand-in Server, started in-process for each test on a free port. */
class StandInRule : ExternalResource() {
    lateinit var server: StandInServer
    /** What the user types in the Server field. */
    val host get() = "localhost:${server.port}"

    override fun before() { server = StandInServer(pingSeconds = 2).start() }

    override fun after() {
        Tracking.shutDown(SarApp.instance)
        Cache.clear(SarApp.instance)
        server.stop()
        // The App's singletons outlive one test in the same JVM.
        OpsWatch.setHere(); OpsWatch.clear(); Outbox.clearProblem()
        CertWatch.changed.value = null; CertWatch.notNow.value = ""
        MapTarget.focus.value = null; MapTarget.maps = null; MapTarget.lastCenter = null
        MainActivity.requestedTab.value = -1; LoginCodes.showRequest.value = ""
        Tracking.state.value = TrackingState(); Tracking.lastFix = null
        @Suppress("UNCHECKED_CAST") // applied at once, so the next test's Compose is idle
        Snapshot.withMutableSnapshot { (Words::class.java.getDeclaredField("words\$delegate").apply { isAccessible = true }.get(Words) as MutableState<Map<String, String>>).value = emptyMap() }
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil(timeoutMs) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

fun SemanticsNodeInteractionsProvider.type(field: String, text: String) =
    onNodeWithText(field).performScrollTo().performTextReplacement(text)

fun SemanticsNodeInteractionsProvider.tap(text: String, substring: Boolean = false) =
    onNodeWithText(text, substring = substring).performScrollTo().performClick()

/** Plain login from the login screen; waits for the Operation screen. */
fun ComposeTestRule.logIn(host: String, login: String, password: String, group: String = "42") {
    type("Group ID", group)
    type("TorviRo login", login)
    type("Password", password)
    type("Server", host)
    tap("Log in")
    waitForText("Operation")
}

/** Login, then the Operation chosen on the Operation screen; waits for Home. */
fun ComposeTestRule.logInTo(host: String, login: String, password: String, ops: String = "Kaimai Search") {
    logIn(host, login, password)
    waitForText(ops)
    onNodeWithText(ops).performClick()
    waitForText("Messages")
}

/** Opens the You tab and waits until its status has loaded, so nothing moves under a later tap. */
fun ComposeTestRule.openYouTab() {
    onNodeWithText("You").performClick()
    waitUntil(15_000) { onAllNodesWithText("...").fetchSemanticsNodes().isEmpty() }
}

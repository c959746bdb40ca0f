package nz.torviro.app

import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginCodesTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val prefs get() = SarApp.instance.prefs
    private val server get() = standIn.server

    /** A Supervisor on the You tab, where the login codes card is. */
    private fun superOnYouTab() {
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.openYouTab()
    }

    private fun until(what: () -> Boolean) = rule.waitUntil(20_000, what)
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun askToPair() {
        rule.tap("Pair with TorviRo")
        until { server.pairRequestState(42, "super") == "waiting" }
    }

    private fun pairWithCode() {
        askToPair()
        rule.type("Pairing code", server.makePairingCode(42, "super"))
        rule.tap("Pair")
        rule.waitForText("Group 42, super")
    }

    /** The code on screen is the one the web site expects for that time. */
    private fun codeShown(since: Long) = until {
        listOf(since, System.currentTimeMillis()).any { t -> server.codeFor(42, "super", t).let { shown(it.take(3) + " " + it.drop(3)) } }
    }

    private fun pairedHere() = LoginCodes.accounts(prefs).single { it.login == "super" }.secret

    /** Pair with a pairing code, then show the web login code: it equals the stand-in's for that time. */
    @Test
    fun pairWithACodeThenShowTheWebLoginCode() {
        superOnYouTab()
        pairWithCode()
        assertEquals(server.pairedSecret(42, "super"), pairedHere())
        assertEquals("none", server.pairRequestState(42, "super"))
        val since = System.currentTimeMillis()
        rule.tap("Show the web login code")
        codeShown(since)
    }

    /** Pair by request: Cancel withdraws it; asked again, Pair in TorviRo lists the account; Remove unpairs it on the Server. */
    @Test
    fun pairByRequestThenRemove() {
        superOnYouTab()
        askToPair()
        rule.tap("Cancel")
        until { server.pairRequestState(42, "super") == "none" }
        askToPair()
        server.pressPair(42, "super")
        rule.waitForText("Group 42, super", 20_000)
        assertEquals(server.pairedSecret(42, "super"), pairedHere())
        rule.tap("Remove")
        rule.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        until { !shown("Group 42, super") }
        assertNull(server.pairedSecret(42, "super"))
        assertTrue(LoginCodes.accounts(prefs).isEmpty())
    }

    /** A pushed request posts the login-code notification; its intent opens the You tab with the code shown. */
    @Test
    fun pushedRequestNotifiesAndOpensTheCode() {
        superOnYouTab()
        pairWithCode()
        rule.onNodeWithText("Map").performClick()
        until { SarApp.instance.log.recentText().contains("Push line open") }
        server.askLoginCode(42, "super")
        val nm = shadowOf(SarApp.instance.getSystemService(NotificationManager::class.java))
        until { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("sar_logincode", n.channelId)
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val since = System.currentTimeMillis()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
        codeShown(since)
        rule.onNodeWithText("Login codes for the TorviRo web site").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginCodesRulesTest {
    private val prefs get() = SarApp.instance.prefs
    private val secret = "3132333435363738393031323334353637383930"

    /** RFC 6238 test vector (SHA1, 59 s) and the seconds left in a 30 s step. */
    @Test
    fun codeAndSecondsLeft() {
        assertEquals("287082", LoginCodes.code(secret, 59_000))
        assertEquals(listOf(1, 30, 30), listOf(59_000L, 60_000L, 60_999L).map { LoginCodes.secondsLeft(it) })
    }

    /** add replaces the account of the same group and login (any case); malformed JSON gives no accounts. */
    @Test
    fun addReplacesAndMalformedJsonGivesNone() {
        LoginCodes.add(prefs, CodeAccount("A", 42, "super", secret, 1))
        LoginCodes.add(prefs, CodeAccount("A", 7, "super", secret, 2))
        LoginCodes.add(prefs, CodeAccount("B", 42, "SUPER", secret.reversed(), 3))
        assertEquals(listOf(7 to 2L, 42 to 3L), LoginCodes.accounts(prefs).map { it.group to it.paired }.sortedBy { it.first })
        prefs.codeAccountsJson = "[{\"group\": 42,"
        assertTrue(LoginCodes.accounts(prefs).isEmpty())
    }
}

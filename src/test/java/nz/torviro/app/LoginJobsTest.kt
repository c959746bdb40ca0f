package nz.torviro.app

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val prefs get() = SarApp.instance.prefs

    private fun gone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    private fun tapWhenShown(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.tap(text)
    }

    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /** What the stand-in answers a call made with [token]. */
    private fun statusCode(token: String): Int {
        val tls = HandshakeCertificates.Builder().addInsecureHost("localhost").build()
        return OkHttpClient.Builder().sslSocketFactory(tls.sslSocketFactory(), tls.trustManager).build()
            .newCall(Request.Builder().url("https://${standIn.host}/api/status")
                .header("Authorization", "Bearer $token").build()).execute().use { it.code }
    }

    /** A phone that kept a login from before; the App is opened anew. */
    private fun keptOnPhone(login: String, password: String, invite: Boolean) {
        prefs.keep(42, login, password, "", invite)
        prefs.masterHost = standIn.host
        rule.activityRule.scenario.recreate()
        rule.waitForText("Welcome back")
    }

    /** Invitation code: WELCOME-2026 logs in as the login the Server made for it, kept as an invitation login. */
    @Test
    fun invitationCodeLogsInAsTheNewLogin() {
        rule.tap("Use an invitation code")
        rule.type("Group ID", "42")
        rule.type("Invitation code", "welcome-2026")
        rule.type("Server", standIn.host)
        rule.tap("Use the invitation code")
        rule.waitForText("Kaimai Search")
        assertEquals(listOf("niawalker", "niawalker", "Nia Walker"), listOf(prefs.login, prefs.keptLogin, prefs.keptName))
        assertTrue(prefs.keptInvite)
    }

    /** Server field: the drop-down lists the TorviRo servers; a pick fills the field and closes the menu. */
    @Test
    fun serverFieldOffersTheTorviRoServers() {
        rule.tap("Server")
        rule.waitForText("dtb-nz.torviro.nz  (New Zealand only)")
        rule.onNodeWithText("dtb-eu.torviro.net").performClick()
        gone("New Zealand only")
        rule.onNodeWithText("Server").assertTextContains("dtb-eu.torviro.net")
    }

    /** Log out: the Server's session ends and the App is back at login, where the kept login logs in again with one tap. */
    @Test
    fun logOutThenLogInAgainWithTheKeptLogin() {
        rule.logInTo(standIn.host, "member", "member-2026")
        val token = prefs.token("local:${standIn.host}")
        assertEquals(200, statusCode(token))
        rule.openYouTab()
        rule.tap("Log out")
        tapInDialog("Log out")
        rule.waitForText("Welcome back")
        assertEquals(401, statusCode(token))
        assertFalse(prefs.loggedIn)
        rule.tap("Log in again")
        rule.waitForText("Kaimai Search")
        assertTrue(prefs.loggedIn)
    }

    /** Kept login: no connection gives the hotspot hint, a refused invitation login the deauthorized text; Forget clears it. */
    @Test
    fun keptLoginRefusedThenForgotten() {
        keptOnPhone("gone", "x", invite = true)
        standIn.server.stop()
        rule.tap("Log in again")
        rule.waitForText("join the TorviRo Hotspot")
        standIn.server.start()
        rule.tap("Log in again")
        rule.waitForText("You are no longer logged in")
        rule.tap("Forget this phone")
        rule.waitForText("a new invitation code")
        tapInDialog("Forget")
        gone("Welcome back")
        assertFalse(prefs.hasKept)
    }

    /** A refused login shows the Server's error and keeps nothing; a login with Remember off forgets the kept one. */
    @Test
    fun refusedLoginKeepsNothingAndRememberOffForgets() {
        keptOnPhone("member", "member-2026", invite = false)
        rule.type("Group ID", "42")
        rule.type("TorviRo login", "super")
        rule.type("Password", "wrong")
        rule.tap("Log in")
        rule.waitForText("invalid login")
        assertEquals("" to "", prefs.login to prefs.token("local:${standIn.host}"))
        assertEquals("member", prefs.keptLogin)
        rule.tap("Remember on this phone")
        rule.type("Password", "super-2026")
        rule.tap("Log in")
        rule.waitForText("Kaimai Search")
        assertEquals("super", prefs.login)
        assertFalse(prefs.hasKept || prefs.rememberLogin)
    }

    /** Certificate question: "Not now" hides it; "Trust the new one" pins the new certificate and the next login goes through. */
    @Test
    fun changedCertificateAsksAndTrustLetsTheLoginThrough() {
        rule.type("Group ID", "42")
        rule.type("TorviRo login", "member")
        rule.type("Password", "wrong")
        rule.type("Server", standIn.host)
        rule.tap("Log in")
        rule.waitForText("invalid login")
        val pinKey = standIn.host
        assertEquals(standIn.server.certificateSha256(), prefs.pin(pinKey))
        rule.type("Password", "member-2026")
        for (answer in listOf("Not now", "Trust the new one")) {
            standIn.server.run { newCertificate(); stop(); start() }
            tapWhenShown("Log in")
            rule.waitForText("Certificate changed")
            tapInDialog(answer)
            gone("Certificate changed")
        }
        assertEquals(standIn.server.certificateSha256(), prefs.pin(pinKey))
        tapWhenShown("Log in")
        rule.waitForText("Kaimai Search")
    }

    /** A call refused again after logging in once more is not retried: Api.request throws the 401. */
    @Test
    fun aSecond401IsNotRetried() {
        val logins = AtomicInteger(); val calls = AtomicInteger()
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held).build().sslContext())
        s.createContext("/") { ex ->
            val login = ex.requestURI.path == "/api/login"
            val n = (if (login) logins else calls).incrementAndGet()
            val b = (if (login) "{\"token\":\"t$n\"}" else "{\"error\":\"Please log in again.\"}").toByteArray()
            ex.sendResponseHeaders(if (login) 200 else if (n < 5) 401 else 500, b.size.toLong()); ex.responseBody.write(b); ex.close()
        }
        s.start()
        try {
            prefs.masterHost = "localhost:${s.address.port}"
            prefs.group = 42; prefs.login = "member"; prefs.password = "member-2026"
            val e = assertThrows(ApiException::class.java) { SarApp.instance.api.status() }
            assertEquals(listOf(401, 2, 2), listOf(e.code, logins.get(), calls.get()))
        } finally { s.stop(0) }
    }
}

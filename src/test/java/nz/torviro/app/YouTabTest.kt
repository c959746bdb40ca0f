package nz.torviro.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YouTabTest {
    /**
     * Grants fine and coarse location to the application; at order 1 it runs before the activity
     * rule at order 2.
     */
    class Located : ExternalResource() {
        override fun before() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val located = Located()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = SarApp.instance
    /**
     * A fixed fix time in milliseconds; later fixes add 60_000 (one minute) each.
     */
    private val base = 1_767_000_000_000L

    /**
     * Clicks without scrolling, for nodes already on screen such as dialog buttons and tabs.
     */
    private fun open(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * True when any node matches; unlike an assertion it does not throw on zero matches, so it can
     * be polled in waitUntil.
     */
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches the toggleable node that has a sibling with the label, i.e. the switch next to that
     * text, and not the text itself.
     */
    private fun switchOf(label: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo().performClick()

    private fun startTracking() {
        // Pops the next service start recorded on the application; this fails unless something
        // started tracking first (the switch, or a saved tracking setting).
        val started = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component?.className)
        // Robolectric does not run started services on its own, so the service is built from that
        // intent and given onCreate and onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1)
    }

    private fun fix(t: Long) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // elapsedRealtimeNanos is t converted from milliseconds to nanoseconds, so it advances
        // with time.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { time = t; elapsedRealtimeNanos = t * 1_000_000; latitude = -37.7; longitude = 175.9; accuracy = 6f })
        // Runs the main looper's pending work so the simulated location reaches its listeners
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Job: status and availability chips are saved on the Server and show again when the tab is loaded anew. */
    @Test fun statusAndAvailabilityShowAfterReload() {
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.openYouTab()
        rule.waitForText("Not available")
        rule.tap("Not available")
        rule.waitUntil(15_000) { has(hasText("Not available") and isSelected()) }
        rule.tap("En route")
        rule.waitUntil(15_000) { has(hasText("En route") and isSelected()) }
        assertEquals("unavailable", standIn.server.status(42, "super").getString("availability"))
        assertEquals("enroute", standIn.server.status(42, "super").getString("status"))
        // Leaving for Tasks and coming back reloads the tab, so the selected chips now come from
        // the Server.
        open("Tasks"); rule.openYouTab()
        rule.waitUntil(15_000) { has(hasText("En route") and isSelected()) && has(hasText("Not available") and isSelected()) }
    }

    /** Job: Send my position; a fix is sent and "Last sent" shows; offline it is kept, counted on Home, and sent with the next fix. */
    @Test fun sendMyPositionSendsAndKeepsWhenOffline() {
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.openYouTab()
        switchOf("Send my position")
        assertTrue(app.prefs.tracking)
        startTracking()
        fix(base)
        rule.waitUntil(15_000) { standIn.server.positions("Kaimai Search", "super").size == 1 }
        rule.waitUntil(15_000) { !has(hasText("Last sent: -")) }
        standIn.server.stop()
        fix(base + 60_000)
        rule.waitForText("kept on the phone")
        // Moves the Compose clock 20 s on, after which the waiting count is shown.
        rule.mainClock.advanceTimeBy(20_000)
        rule.waitForText("1 position(s) waiting for a connection")
        standIn.server.start()
        fix(base + 120_000)
        // Three positions: the first, the one kept offline and the new one, and nothing is left in
        // the queue.
        rule.waitUntil(15_000) { standIn.server.positions("Kaimai Search", "super").size == 3 && app.queue.count() == 0 }
        rule.mainClock.advanceTimeBy(20_000)
        rule.waitUntil(15_000) { !has(hasText("position(s) waiting", substring = true)) }
    }

    /** Job: after a long run the next fix asks "Still searching?"; one answer sends on, the other switches sending off. */
    @Test fun stillSearchingDialogSendsOnOrStops() {
        // Tracking was on since 1 ms after the epoch, a run old enough for the first fix to ask
        // "Still searching?"; startTracking then finds the service start the App made by itself.
        app.prefs.tracking = true; app.prefs.trackingSince = 1L
        rule.logInTo(standIn.host, "super", "super-2026")
        startTracking()
        fix(base)
        rule.waitForText("Still searching?")
        open("I am still searching")
        rule.waitUntil(5_000) { !has(hasText("Still searching?")) }
        // The answer restarts the run at a time later than base and starts the service again.
        assertTrue(app.prefs.trackingSince > base)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The fix that raised the prompt was not sent.
        assertTrue(standIn.server.positions("Kaimai Search", "super").isEmpty())
        // Makes the run old again so the next fix asks once more.
        app.prefs.trackingSince = 1L
        fix(base + 60_000)
        rule.waitForText("Still searching?")
        open("Stop sending")
        rule.waitUntil(5_000) { !has(hasText("Still searching?")) }
        assertFalse(app.prefs.tracking)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    /** Job: radio amateur callsign; the SSID is added only for 1..15, "Use" saves it on the Server. */
    @Test fun radioAmateurCallsign() {
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.openYouTab()
        switchOf("I am a licensed radio amateur")
        rule.type("Callsign", "zl1abc")
        // SSID 16 is out of 1..15, so the button stays off.
        rule.type("SSID", "16")
        rule.onNodeWithText("Use ZL1ABC").assertIsNotEnabled()
        // SSID 0 enables the button but adds no suffix, so its label is plain "Use ZL1ABC".
        rule.type("SSID", "0")
        rule.onNodeWithText("Use ZL1ABC").assertIsEnabled()
        rule.type("SSID", "7")
        // The callsign is upper-cased, and SSID 7 is added as "-7"; prefs keep it only after the
        // Server has taken it.
        rule.tap("Use ZL1ABC-7")
        rule.waitForText("Your callsign now: ZL1ABC-7")
        assertEquals("ZL1ABC-7", app.prefs.hamCallsign)
    }

    /** Job: "A problem with the App?" sends the note with the App's log to the Server. */
    @Test fun feedbackReachesTheServer() {
        rule.logInTo(standIn.host, "radio", "radio-2026")
        rule.openYouTab()
        rule.type("What does not work?", "The map stays blank")
        rule.tap("Send")
        rule.waitForText("Sent: thank you.")
        // Exactly one feedback arrives; its log is the App's own, which contains the "Logged in"
        // line.
        val sent = standIn.server.appLogs().single()
        assertEquals("The map stays blank", sent.getString("note"))
        assertTrue("Logged in" in sent.getString("log"))
    }

    /** Job: a newer App on the Server is offered and its link opened. */
    @Test fun newerAppIsOffered() {
        standIn.server.setLatestVersion(2, "2.1.0", "https://example.org/torviro.apk")
        rule.logInTo(standIn.host, "radio", "radio-2026")
        rule.openYouTab()
        rule.waitForText("A newer TorviRo App is available: 2.1.0")
        rule.tap("Download the new App")
        // The tap starts an ACTION_VIEW activity for that link, read back from the activities
        // Robolectric recorded.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/torviro.apk", view.dataString)
    }
}

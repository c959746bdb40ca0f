package nz.torviro.app

import android.app.NotificationManager
import android.location.Location
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class OperationsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = SarApp.instance

    /** Job: choose an Operation; the list marks the one in use, a tap chooses another on the Server and goes Home. */
    @Test fun changeOperationFromTheList() {
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.openYouTab()
        rule.tap("Change operation (type the code again)")
        rule.waitForText("Kaimai Search  (in use)")
        rule.onNodeWithText("No Operation selected").assertExists()
        rule.onNodeWithText("Training Day").performClick()
        rule.waitForText("Messages")
        assertEquals("op-1002", app.prefs.opsId)
        assertEquals("Training Day", app.api.state().getString("ops"))
    }

    /** Job: Home notices; positions kept for another Operation, then the chosen one closed on the Server, tap to choose another. */
    @Test fun closedOperationNoticeLeadsToTheOperationScreen() {
        val fix = Location("gps").apply { time = 1_000; latitude = -37.7; longitude = 175.9 }
        app.queue.add(fix, OpsRef("Training Day", "op-1002", app.servers.target(standIn.host).key))
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.waitForText("1 position(s) kept for Operation of before")
        standIn.server.closeOps("Kaimai Search")
        rule.waitForText("Operation Kaimai Search was closed.")
        rule.onNodeWithText("Operation Kaimai Search was closed.", substring = true).performClick()
        rule.waitForText("Training Day")
        rule.onNodeWithText("No Operation selected").assertExists()
        rule.onNodeWithText("Kaimai Search", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Training Day").performClick()
        rule.waitForText("Messages")
        assertEquals("Training Day", app.prefs.ops)
    }

    /** Rule: on the Map tab a Home notice shows above the map, not under its tiles. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun noticeShowsAboveTheMap() {
        app.queue.add(Location("gps").apply { time = 1_000 }, OpsRef("Training Day", "op-1002", app.servers.target(standIn.host).key))
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.waitForText("1 position(s) kept for Operation of before")
        val notice = rule.onNodeWithText("kept for Operation", substring = true).fetchSemanticsNode().boundsInWindow
        val b = snapshot(rule, findMap(rule.activity.window.decorView)!!)
        assertEquals(0xFFE2E3E5.toInt(), b.getPixel(notice.left.toInt() + 3, notice.center.y.toInt()))
    }

    /** Jobs: Home's first Log check, then the push line hands a Log topic to LogWatch; the first entry's notification opens the Log tab, also on the running activity. */
    @Test fun logEntryForMyTeamIsNotifiedAndOpensTheLogTab() {
        rule.logInTo(standIn.host, "member", "member-2026")
        rule.waitUntil(15_000) { "Push line open" in app.log.recentText() && app.prefs.hasSeen("log:42/Kaimai Search") }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(nm.allNotifications.isEmpty())
        standIn.server.addLogEntry("Kaimai Search", "Base", "Alpha", "Move to T2", "Go on to Task T2.")
        rule.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("sar_log", n.channelId)
        assertEquals("Log: Base → Alpha", shadowOf(n).contentTitle.toString())
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, open)
        rule.waitForText("Add to the Log")
        rule.waitForText("Move to T2")
    }

    /** Job: leave the Operation from the You tab; the Server's session has none and the tab says so. */
    @Test fun leaveTheOperation() {
        rule.logInTo(standIn.host, "super", "super-2026")
        rule.openYouTab()
        rule.tap("Leave operation (personal messages still come)")
        rule.onNodeWithText("Leave").performClick()
        rule.waitForText("Operation: none (you left it")
        assertEquals("", app.api.state().getString("ops"))
    }
}

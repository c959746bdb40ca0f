package nz.torviro.app

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val t1 = "T1  Ridge track north"
    private val t2 = "T2  Stream catchment"

    private fun toTasks() {
        rule.logInTo(standIn.host, "member", "member-2026")
        rule.tab("Tasks")
        rule.waitForText(t1)
    }

    private fun toggle(name: String) {
        rule.onNodeWithText(name).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The seeded Tasks show as the screen sorts them; a tap opens one (one at a time), a second tap closes it. */
    @Test
    fun tasksListedAndOpened() {
        toTasks()
        rule.onNodeWithText("Team Alpha").assertExists()
        val tops = listOf("T3  Hut check", t2, t1).map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        toggle(t1)
        assertTrue(shown("Search the ridge track north"))
        toggle(t2)
        assertTrue(shown("Grid search of the stream") && !shown("Search the ridge track north"))
        toggle(t2)
        assertTrue(!shown("Grid search of the stream"))
    }

    /** "Show on map" switches to the Map tab, which names the Task's area. */
    @Test
    fun showOnMapOpensTheArea() {
        toTasks()
        toggle(t1)
        rule.tap("Show on map")
        rule.waitForText("Search area: Sector A")
        rule.onNodeWithText(t1).assertDoesNotExist()
    }

    /** "Open attached file": a failure shows under the Task; the download opens as an ACTION_VIEW chooser via the FileProvider. */
    @Test
    fun attachedFileOpensInAChooser() {
        toTasks()
        toggle(t1)
        standIn.server.stop()
        rule.tap("Open attached file")
        rule.waitForText("Failed to connect")
        standIn.server.start()
        rule.tap("Open attached file")
        val started = shadowOf(rule.activity)
        var chooser: Intent? = null
        rule.waitUntil(15_000) {
            chooser = chooser ?: generateSequence { started.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("content", view.data!!.scheme)
        assertEquals("nz.torviro.app.files", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(!shown("Failed to connect"))
        assertTrue(File(rule.activity.cacheDir, "files/T1-briefing.txt").readText().contains("Radio check"))
    }

    /** cssColor reads the Server's colours and falls back to grey for one it can't read. */
    @Test
    fun cssColorFallsBackToGrey() {
        assertEquals(Color(0xFFE53935), cssColor("#e53935"))
        assertEquals(Color(0xFF008080), cssColor(" teal "))
        for (bad in listOf("", "not a colour", "#12345", "rgb(1,2,3)")) assertEquals(Color.Gray, cssColor(bad))
    }

    /** With no Operation on the session the Server answers 409: Tasks and Log say so, personal messages still come. */
    @Test
    fun noOperationIsOpen() {
        standIn.server.closeOps("Kaimai Search")
        standIn.server.closeOps("Training Day")
        rule.logIn(standIn.host, "member", "member-2026")
        rule.waitForText("There is no active Operation now")
        rule.tab("OK")
        rule.tab("Tasks")
        rule.waitForText("No Operation is open.")
        rule.onNodeWithText("No Tasks.").assertExists()
        rule.tab("Log")
        rule.waitForText("No Operation is open.")
        rule.tab("Messages")
        rule.waitForText("Are you available for the Kaimai search?")
    }
}

/** Taps a Home tab or a button that sits outside any scrolling list. */
private fun ComposeTestRule.tab(label: String) = onNodeWithText(label).performClick()

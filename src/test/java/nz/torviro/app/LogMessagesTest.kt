/*
 * Tests the Log and Messages tabs as the "member" login against the StandInRule server. open logs
 * in, switches tab and waits for a seeded item to be listed; the form is then filled and sent, and
 * the test waits for the notice. Checks then read what the server stored, in the order it was
 * sent. With the server stopped, entries wait in Outbox until the main clock is moved past Home's
 * 20 s loop. The last test checks only whether the buttons are enabled.
 */
package nz.torviro.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogMessagesTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    /**
     * Order 1 launches MainActivity only after the server from order 0 is running.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun open(tab: String, seeded: String) {
        rule.logInTo(standIn.host, "member", "member-2026")
        rule.onNodeWithText(tab).performClick()
        // An empty seeded text skips the wait, which lets emptyFormsCannotBeSent open a tab
        // without expecting any item.
        if (seeded.isNotEmpty()) listed(seeded)
    }

    /** Waits until the tab's list holds [text], then scrolls back to the form. */
    private fun listed(text: String) {
        // onNode needs exactly one match, so the tab must show a single list that supports
        // scroll-to-index.
        val list = rule.onNode(hasScrollToIndexAction())
        // performScrollToNode throws while no item contains the text; runCatching turns that into
        // false until the item arrives or 15 s pass.
        rule.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText(text, substring = true)) }.isSuccess }
        list.performScrollToIndex(0)
    }

    /**
     * Scrolls to the single toggleable control and flips it, which addresses the message to the
     * whole Operation: the server then stores "to" as "" and "group" as true.
     */
    private fun toGroup() = rule.onNode(isToggleable()).performScrollTo().performClick()

    private fun send(button: String, notice: String) {
        rule.tap(button)
        rule.waitForText(notice)
    }

    /** Log tab: the Team's Log shows, and an entry sent shows after the reload, marked as mine, and reaches the Server. */
    @Test
    fun logEntrySentShowsInTheLog() {
        open("Log", "Deploy to T1")
        rule.type("Summary", "Boot print at the stream")
        rule.type("Text", "Size 9, heading north")
        send("Add to the Log", "Sent.")
        listed("Size 9, heading north")
        // The entry's routing line, with two spaces before "(from me)", marks it as sent from this
        // phone.
        listed("TRV02 → Base  (from me)")
        // last() relies on the server returning the Operation's entries in the order they were
        // added.
        val e = standIn.server.logEntries("Kaimai Search").last()
        assertEquals("Boot print at the stream", e.getString("summary"))
        assertEquals("member", e.getString("by"))
    }

    /** Messages tab: a personal message shows; one to a login and one to the Operation are sent and listed. */
    @Test
    fun messagesToALoginAndToTheOperation() {
        open("Messages", "Are you available for the Kaimai search?")
        rule.type("To (TorviRo login)", "super")
        rule.type("Message", "Yes, on my way")
        send("Send", "Sent.")
        listed("member → super")
        toGroup()
        rule.type("Message", "Alpha at the road end")
        send("Send", "Sent.")
        listed("member → everyone in Kaimai Search")
        // The last two messages, in the order they were sent: first to the login, then to the
        // group.
        val m = standIn.server.messages().takeLast(2)
        assertEquals(listOf("Yes, on my way", "Alpha at the road end"), m.map { it.getString("text") })
        assertEquals(listOf("super", ""), m.map { it.getString("to") })
        assertEquals(listOf(false, true), m.map { it.getBoolean("group") })
        assertEquals("Kaimai Search", m[1].getString("ops"))
    }

    /** Offline, a Log entry and a message are kept on the phone, and Home's 20 s loop sends them later. */
    @Test
    fun keptOfflineAndSentLater() {
        open("Log", "Deploy to T1")
        // The server stops only after the Log has loaded, so the tab still shows data while the
        // send fails.
        standIn.server.stop()
        rule.type("Summary", "Radio dead spot")
        send("Add to the Log", "No connection: the Log entry is kept on the phone")
        rule.waitForText("No connection: as at")
        rule.onNodeWithText("Messages").performClick()
        toGroup()
        rule.type("Message", "Out of radio range")
        send("Send", "No connection: the message is kept on the phone")
        // Both the Log entry and the message are counted as waiting.
        rule.waitForText("2 change(s) waiting for a connection")
        standIn.server.start()
        // 21 s takes the clock past the 20 s loop once; the wait then ends when Outbox.waiting
        // falls to 0.
        rule.mainClock.advanceTimeBy(21_000)
        rule.waitUntil(15_000) { Outbox.waiting.value == 0 }
        assertEquals("Radio dead spot", standIn.server.logEntries("Kaimai Search").last().getString("summary"))
        assertEquals("Out of radio range", standIn.server.messages().last().getString("text"))
    }

    /** Neither form can be sent while what it needs is empty. */
    @Test
    fun emptyFormsCannotBeSent() {
        open("Log", "")
        val add = rule.onNodeWithText("Add to the Log")
        add.assertIsNotEnabled()
        rule.type("Text", "no summary")
        add.assertIsNotEnabled()
        // A Summary of spaces alone still counts as empty.
        rule.type("Summary", "  ")
        add.assertIsNotEnabled()
        rule.onNodeWithText("Messages").performClick()
        val send = rule.onNodeWithText("Send")
        send.assertIsNotEnabled()
        rule.type("Message", "to nobody")
        send.assertIsNotEnabled()
        rule.type("To (TorviRo login)", "super")
        rule.type("Message", " ")
        send.assertIsNotEnabled()
        toGroup()
        send.assertIsNotEnabled()
        rule.type("Message", "ok")
        send.assertIsEnabled()
    }
}

package nz.torviro.app

import android.location.Location
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpsRulesTest {
    @get:Rule val standIn = StandInRule()
    /**
     * A getter, so each use reads SarApp.instance at that moment rather than once when the test
     * object is built.
     */
    private val app get() = SarApp.instance
    private val none = OpsRef("", "", "")

    private fun fix(t: Long) = Location("gps").apply { time = t; latitude = -37.7; longitude = 175.9; accuracy = 8f }

    /**
     * Logs in through the api without the login screen and puts the session on Kaimai Search with
     * id op-1001, which the later checks compare against.
     */
    private fun logIn() {
        app.api.loginNew(standIn.host, 42, "super", "super-2026")
        app.api.chooseOps("Kaimai Search", "op-1001")
    }

    /** OpsWatch: a different Operation of the same name, one not on this Server, and a closed one with what was kept for it. */
    @Test fun opsWatchTellsDifferentMissingAndClosed() {
        logIn()
        val key = app.api.currentServerKey()
        // Same name but another id: check reports the host as "different", not as "missing".
        app.prefs.opsId = "op-9"
        OpsWatch.check(app)
        assertEquals(standIn.host, OpsWatch.different.value)
        assertEquals("", OpsWatch.missing.value)

        // A name with another Server: it is reported missing, yet prefs.ops keeps "Gone".
        app.prefs.ops = "Gone"; app.prefs.opsId = "g-1"; app.prefs.opsServer = "local:elsewhere:8058"
        OpsWatch.check(app)
        assertEquals(standIn.host, OpsWatch.missing.value)
        assertEquals("", OpsWatch.different.value)
        assertEquals("Gone", app.prefs.ops)

        // Three kept rows: one for Old and one for Training Day on this Server, and one for Far on
        // another.
        app.queue.add(fix(1_000), OpsRef("Old", "o-1", key))
        app.queue.add(fix(2_000), OpsRef("Far", "f-1", "local:elsewhere:8058"))
        app.queue.add(fix(3_000), OpsRef("Training Day", "op-1002", key))
        // Now the saved Operation's Server is this one, so "Gone" is found closed: prefs.ops is
        // cleared, and of the kept rows only Far and Training Day are still held, Old's no longer.
        app.prefs.opsServer = key
        OpsWatch.check(app)
        assertEquals("Gone", OpsWatch.closed.value)
        assertEquals("", app.prefs.ops)
        assertEquals("", OpsWatch.missing.value)
        assertEquals(listOf("Far", "Training Day"), app.queue.heldFor().map { it.name }.sorted())
    }

    /** Outbox: kept while the Server is down, then sent oldest first with the same request id; a refusal is dropped and reported. */
    @Test fun outboxKeepsResendsInOrderAndDropsARefusal() {
        logIn()
        standIn.server.stop()
        for ((title, summary) in listOf("Empty" to "", "A" to "A", "B" to "B", "C" to "C")) {
            assertTrue(Outbox.submit(app, "log", title, "/api/log", app.api.logBody(summary, "", false, -37.7, 175.9)).queued)
            // Keeps the four submissions from being made within the same millisecond.
            Thread.sleep(5)
        }
        assertEquals(4, Outbox.waiting.value)
        standIn.server.start()
        // Each queued entry is a JSON file under filesDir/outbox holding its title, body and
        // request id; A's is posted here by hand with that id, as if an earlier send had got
        // through.
        val a = File(app.filesDir, "outbox").listFiles()!!.map { JSONObject(it.readText()) }.single { it.getString("title") == "A" }
        app.api.post("/api/log", a.getJSONObject("body").toString(), a.getString("id"), OpsRef.current(app.prefs))
        Outbox.sendAll(app)
        assertEquals(listOf("Deploy to T1", "A", "B", "C"), standIn.server.logEntries("Kaimai Search").map { it.getString("summary") })
        assertEquals(0, Outbox.waiting.value)
        // "Empty" got 400 "A summary is needed", so it is dropped (waiting is 0) and the refusal
        // is kept as the problem text.
        assertEquals("log \"Empty\" was not taken: A summary is needed", Outbox.problem.value)
    }

    /** OpsRef: the name matches whatever its case, the ids only count when both are known. */
    @Test fun opsRefMatchesByNameAndId() {
        val r = OpsRef("Kaimai Search", "op-1001", "k")
        // Case is ignored, and an empty id on one side does not count against the match.
        assertTrue(r.sameAs(OpsRef("KAIMAI SEARCH", "", "")))
        // Both ids known and different, so the same name is not enough.
        assertFalse(r.sameAs(OpsRef("Kaimai Search", "op-2", "")))
        assertFalse(r.sameAs(OpsRef("Training Day", "op-1001", "")))
        app.prefs.ops = "kaimai search"; app.prefs.opsId = ""
        // prefs hold the name in lower case with no id, so r is current; once prefs hold op-2 it
        // is not.
        assertTrue(r.isCurrent(app.prefs))
        app.prefs.opsId = "op-2"
        assertFalse(r.isCurrent(app.prefs))
        assertTrue(none.isCurrent(app.prefs))
    }

    /** PositionQueue: oldest first per Operation, rows of no Operation go with every one, purge by name and id. */
    @Test fun positionQueueOrderCountsAndPurge() {
        val q = app.queue
        val kaimai = OpsRef("Kaimai Search", "op-1001", "k")
        val training = OpsRef("Training Day", "op-1002", "k")
        // Rows: Kaimai at 1 s and 4 s, Training at 2 s, none at 3 s.
        q.add(fix(1_000), kaimai); q.add(fix(2_000), training); q.add(fix(3_000), none); q.add(fix(4_000), kaimai)
        // 3 = the two Kaimai rows plus the none row; Training's 2 is its own row plus the none
        // row.
        assertEquals(3, q.countFor(OpsRef("KAIMAI SEARCH", "", "")))
        assertEquals(2, q.countFor(training))
        // A different id excludes both Kaimai rows, leaving only the none row.
        assertEquals(1, q.countFor(OpsRef("Kaimai Search", "op-9", "")))
        val b = q.oldest(2, kaimai)
        // Oldest first across Kaimai and none rows: the 1 s Kaimai row, then the 3 s none row; the
        // 4 s row is past the limit of 2.
        assertEquals(listOf("1970-01-01T00:00:01Z", "1970-01-01T00:00:03Z"), (0 until 2).map { b.json.getJSONObject(it).getString("time") })
        assertEquals(0, q.purge(OpsRef("Kaimai Search", "op-9", "")))
        assertEquals(0, q.purge(none))
        // Removes the two Kaimai rows but not the none row; the mismatched id and none itself
        // removed nothing.
        assertEquals(2, q.purge(OpsRef("kaimai search", "", "")))
        val rest = q.oldest(5, training)
        // Left are Training's row and the none row, which delete then removes by id.
        assertEquals(2, rest.ids.size)
        q.delete(rest.ids)
        assertEquals(0, q.count())
    }

    /** PositionQueue keeps only the newest MAX_ROWS rows. */
    @Test fun positionQueueDropsTheOldestPastMaxRows() {
        // Fills table pos straight through SQL with MAX_ROWS rows timed 1..MAX_ROWS, bypassing
        // add; in this test's empty table their ids run 1..MAX_ROWS.
        app.queue.writableDatabase.execSQL("WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n " +
            "WHERE x < ${PositionQueue.MAX_ROWS}) INSERT INTO pos (time, lat, lon) SELECT x, 0, 0 FROM n")
        // One more add keeps the count at MAX_ROWS by dropping the oldest row, id 1, so the oldest
        // left is id 2.
        app.queue.add(fix(99_000_000), none)
        assertEquals(PositionQueue.MAX_ROWS, app.queue.count())
        assertEquals(listOf(2L), app.queue.oldest(1, none).ids)
    }
}

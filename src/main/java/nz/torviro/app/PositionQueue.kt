/*
 * Keeps location fixes in one SQLite table as a capped FIFO backlog, and tags each row with an
 * operation reference made of a name, an id and a server. Fixes go in through add. oldest reads
 * the earliest rows that match an operation, plus any untagged rows, as a Batch. The Batch's ids
 * can be passed to delete to remove exactly those rows. purge drops the rows of a single
 * operation. Every public method is synchronized on the instance, so a call never interleaves with
 * another call on the same queue.
 */
package nz.torviro.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** SQLite FIFO of queued positions. */
class PositionQueue(context: Context) : SQLiteOpenHelper(context, "positions.db", null, 2) {

    /**
     * ids and json hold one entry per row, in the same order, so ids[i] is the row behind json[i].
     */
    data class Batch(val ids: List<Long>, val json: JSONArray)

    /**
     * Renders epoch milliseconds as UTC with a literal Z, keeping whole seconds only. It is used
     * only inside synchronized oldest.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE pos (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, " +
                "lat REAL, lon REAL, alt REAL, speed REAL, course REAL, acc REAL, " +
                "ops TEXT DEFAULT '', opsId TEXT DEFAULT '', opsServer TEXT DEFAULT '')"
        )
    }

    /**
     * Only the step from version 1 to version 2 exists, so a database that is already at version 2
     * runs no statements here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Version 2 adds the operation columns.
            db.execSQL("ALTER TABLE pos ADD COLUMN ops TEXT DEFAULT ''")
            db.execSQL("ALTER TABLE pos ADD COLUMN opsId TEXT DEFAULT ''")
            db.execSQL("ALTER TABLE pos ADD COLUMN opsServer TEXT DEFAULT ''")
        }
    }

    /** @param ops the operation this position belongs to; an empty [OpsRef.name] means
     *  "no operation". The operation is a property of the queued row, so one
     *  backlog can hold positions for many operations at once. */
    @Synchronized
    fun add(l: Location, ops: OpsRef) {
        val v = ContentValues().apply {
            put("time", l.time)
            put("lat", l.latitude); put("lon", l.longitude)
            // Fields missing from the fix are stored as 0.0, so a missing value and a real zero
            // look the same later.
            put("alt", if (l.hasAltitude()) l.altitude else 0.0)
            put("speed", if (l.hasSpeed()) l.speed.toDouble() else 0.0)
            put("course", if (l.hasBearing()) l.bearing.toDouble() else 0.0)
            put("acc", if (l.hasAccuracy()) l.accuracy.toDouble() else 0.0)
            put("ops", ops.name); put("opsId", ops.id); put("opsServer", ops.server)
        }
        val db = writableDatabase
        // The insert runs before the trim. If the table already holds 20,000 rows, the new row is
        // kept and the lowest id is deleted.
        db.insert("pos", null, v)
        // Keep only the newest MAX_ROWS rows.
        db.execSQL("DELETE FROM pos WHERE id NOT IN (SELECT id FROM pos ORDER BY id DESC LIMIT $MAX_ROWS)")
    }

    @Synchronized
    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM pos", null).use {
        // An empty result yields 0.
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    /** Rows belonging to [r], or to no operation. */
    private fun where(r: OpsRef): Pair<String, Array<String>> =
        if (r.id.isEmpty()) {
            "(ops = '' OR ops = ? COLLATE NOCASE)" to arrayOf(r.name)
        } else {
            "(ops = '' OR (ops = ? COLLATE NOCASE AND (opsId = '' OR opsId = ?)))" to
                arrayOf(r.name, r.id)
        }

    @Synchronized
    fun countFor(r: OpsRef): Int {
        // Untagged rows always match. If r.id is empty, any row whose name matches
        // case-insensitively also counts. Otherwise opsId must be empty or equal r.id. For
        // example, with name Alpha and id 7, rows tagged alpha with opsId "" or 7 count, and rows
        // with opsId 8 do not. opsServer is never compared.
        val (w, args) = where(r)
        return readableDatabase.rawQuery("SELECT COUNT(*) FROM pos WHERE $w", args).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /** Oldest rows, in FIFO order, that belong to [r] or to no operation. */
    @Synchronized
    @Throws(JSONException::class)
    fun oldest(limit: Int, r: OpsRef): Batch {
        val ids = mutableListOf<Long>()
        val arr = JSONArray()
        val (w, args) = where(r)
        // AUTOINCREMENT ids only grow, so ORDER BY id returns rows in insertion order.
        val c = readableDatabase.rawQuery(
            "SELECT id, time, lat, lon, alt, speed, course, acc FROM pos WHERE $w " +
                "ORDER BY id LIMIT $limit", args
        )
        c.use {
            while (it.moveToNext()) {
                ids.add(it.getLong(0))
                arr.put(JSONObject()
                    .put("time", iso.format(Date(it.getLong(1))))
                    .put("lat", it.getDouble(2)).put("lon", it.getDouble(3))
                    .put("alt", it.getDouble(4))
                    .put("speed", it.getDouble(5)).put("course", it.getDouble(6))
                    .put("acc", it.getDouble(7)))
            }
        }
        return Batch(ids, arr)
    }

    /** The distinct operations this backlog holds positions for. */
    @Synchronized
    fun heldFor(): List<OpsRef> {
        val out = mutableListOf<OpsRef>()
        // Untagged rows are left out. DISTINCT applies to all three columns together, so one name
        // with two ids or two servers gives two entries.
        readableDatabase.rawQuery(
            "SELECT DISTINCT ops, opsId, opsServer FROM pos WHERE ops <> ''", null
        ).use { c ->
            while (c.moveToNext()) out.add(OpsRef(c.getString(0) ?: "", c.getString(1) ?: "",
                c.getString(2) ?: ""))
        }
        return out
    }

    /** Discard the backlog of [r] outright; returns the number of rows removed. */
    @Synchronized
    fun purge(r: OpsRef): Int {
        // Unlike the filter in where, purge never removes untagged rows. An empty name therefore
        // deletes nothing and returns 0.
        if (r.name.isEmpty()) return 0
        val (w, args) =
            if (r.id.isEmpty()) "ops = ? COLLATE NOCASE" to arrayOf(r.name)
            else "ops = ? COLLATE NOCASE AND (opsId = '' OR opsId = ?)" to
                arrayOf(r.name, r.id)
        return writableDatabase.delete("pos", w, args)
    }

    @Synchronized
    fun delete(ids: List<Long>) {
        if (ids.isEmpty()) return
        // The ids are joined as plain numbers, so [3, 4, 9] becomes IN (3,4,9). The early return
        // above avoids building the invalid IN ().
        writableDatabase.execSQL(
            "DELETE FROM pos WHERE id IN (${ids.joinToString(",")})"
        )
    }

    companion object {
        /**
         * This is the row cap that the trim inside add enforces.
         */
        const val MAX_ROWS = 20_000
    }
}

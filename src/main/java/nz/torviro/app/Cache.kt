package nz.torviro.app

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

// Cache the last good snapshot per key, so a loss of coverage shows "as at <time>" instead
// of a blank screen. Kept in memory and on disk.
object Cache {
    class Entry(val json: JSONObject, val time: Long)
    private val memory = HashMap<String, Entry>()

    private fun file(app: SarApp, key: String): File {
        val dir = File(app.filesDir, "cache").apply { mkdirs() }
        // Separate files per group and ops.
        val safe = "${app.prefs.group}_${safe(app.prefs.ops)}_$key"
        return File(dir, "$safe.json")
    }

    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9_-]"), "_")

    fun put(app: SarApp, key: String, json: JSONObject) {
        val entry = Entry(json, System.currentTimeMillis())
        synchronized(memory) { memory[memKey(app, key)] = entry }
        // If the disk write fails, the memory copy still serves this run.
        try { file(app, key).writeText(json.toString()) } catch (_: Exception) {}
    }

    fun get(app: SarApp, key: String): Entry? {
        // Memory wins. A disk read below repopulates memory for next time.
        synchronized(memory) { memory[memKey(app, key)]?.let { return it } }
        val f = file(app, key)
        if (!f.exists()) return null
        return try {
            // The time comes from the file's modification time, so "as at" reflects when it was
            // saved.
            val e = Entry(JSONObject(f.readText()), f.lastModified())
            synchronized(memory) { memory[memKey(app, key)] = e }
            // An unreadable or corrupt file gives null, like a missing one.
            e
        } catch (_: Exception) { null }
    }

    private fun memKey(app: SarApp, key: String) = "${app.prefs.group}_${app.prefs.ops}_$key"

    /** Drops everything, in memory and on disk. */
    fun clear(app: SarApp) {
        synchronized(memory) { memory.clear() }
        File(app.filesDir, "cache").listFiles()?.forEach { it.delete() }
    }

    /** Drops one ops platform's caches for the current group. */
    fun clearOps(app: SarApp, ops: String) {
        if (ops.isEmpty()) return
        // Memory keys use raw ops and file names use safe(ops), matching how each is built.
        synchronized(memory) { memory.keys.filter { it.startsWith("${app.prefs.group}_${ops}_") }.forEach { memory.remove(it) } }
        val prefix = "${app.prefs.group}_${safe(ops)}_"
        File(app.filesDir, "cache").listFiles()?.filter { it.name.startsWith(prefix) }?.forEach { it.delete() }
    }

    /**
     * Uses the device locale, e.g. "Tue 14:05".
     */
    fun asAt(e: Entry): String = "No connection: as at " +
        SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(Date(e.time))
}

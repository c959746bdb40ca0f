/*
 * Each entry goes to Android logcat and to a file named by its UTC date, and the constructor
 * deletes files not modified within seven days. Writes are synchronized, so the shared date
 * formatters are never used concurrently.
 */
package nz.torviro.app

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// A tiny rolling log: daily files in dir, kept a week.
class AppLog(private val dir: File) {
    private val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    init {
        dir.mkdirs()
        // 7 * 24 * 3600 * 1000 is 604,800,000, which still fits in Int before the Long
        // subtraction.
        val cutoff = System.currentTimeMillis() - 7 * 24 * 3600 * 1000
        dir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }

    fun i(text: String) = write("I", text)
    fun w(text: String) = write("W", text)
    fun e(text: String, t: Throwable? = null) =
        write("E", text + if (t != null) ": ${t.javaClass.simpleName}: ${t.message}" else "")

    @Synchronized
    private fun write(level: String, text: String) {
        val now = Date()
        Log.println(if (level == "E") Log.ERROR else Log.INFO, "TorviRo", text)
        // File errors are ignored, and the logcat line above has already been written.
        try { File(dir, "${day.format(now)}.log").appendText("[${time.format(now)}Z] $level $text\n") } catch (_: Exception) {}
    }

    fun files(): List<File> = dir.listFiles()?.sortedBy { it.name } ?: emptyList()

    /** The tail of the last three log files, at most maxChars long. */
    fun recentText(maxChars: Int = 1_500_000): String {
        val sb = StringBuilder()
        for (f in files().takeLast(3)) {
            try { sb.append("==== ${f.name}\n").append(f.readText()) } catch (_: Exception) {}
        }
        // Keeps the newest end, so the oldest file's header may be cut off.
        return if (sb.length > maxChars) sb.substring(sb.length - maxChars) else sb.toString()
    }
}

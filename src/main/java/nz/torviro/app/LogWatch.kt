/*
 * Polls the Team's Log through app.api.log() and keeps the entries flagged forMe but not fromMe.
 * It posts one notification when any of those entries has an id not yet remembered under a key
 * built from the group and ops. A fetch failure is logged only when its text differs from the last
 * one, and the first success after a failure logs a recovery line. The notification opens
 * MainActivity on tab 1.
 */
package nz.torviro.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

/**
 * Watches the Team's Log for entries directed at the wearer or their Team, and notifies if
 * something new has arrived.
 */
object LogWatch {
    private const val NOTIFICATION_ID = 4

    /**
     * Holds the text of the last failure, so a repeating error is logged once; it is cleared on
     * success, so the next failure logs again.
     */
    @Volatile private var lastProblem = ""

    fun check(app: SarApp) {
        val data = try {
            app.api.log()
        } catch (e: Exception) {
            // An ApiException gives its code and message, such as "503 down"; any other exception
            // gives its class name instead.
            val problem = "${(e as? ApiException)?.code ?: e.javaClass.simpleName} ${e.message ?: ""}"
            if (problem != lastProblem) app.log.w("Log entries: not fetched: $problem")
            lastProblem = problem
            return
        }
        if (lastProblem.isNotEmpty()) app.log.i("Log entries: checked fine again")
        lastProblem = ""
        // Returns before the seen ids are updated, so offline replies mark nothing as seen.
        if (data.has("_offline")) return

        val arr = data.optJSONArray("items") ?: return
        val entries = (0 until arr.length()).map { arr.getJSONObject(it) }

        val relevant = entries.filter { it.optBoolean("forMe") && !it.optBoolean("fromMe") }

        val key = "log:${app.prefs.group}/${app.prefs.ops}"
        // On the very first check, everything already there is only remembered, not announced.
        val first = !app.prefs.hasSeen(key)
        val seen = app.prefs.seenIds(key)
        val fresh = relevant.filter { it.optString("id") !in seen }

        // Every relevant id is stored, not only the fresh ones, and at most 200 are kept. This
        // includes the silent first check.
        app.prefs.setSeenIds(key, (seen + relevant.map { it.optString("id") }).toList().takeLast(200).toSet())
        if (first || fresh.isEmpty()) return

        app.log.i("Log entries: ${fresh.size} new for me or my Team: notification")
        // The title and text come from the first fresh entry in the order the server sent them.
        val newest = fresh.first()
        val pi = PendingIntent.getActivity(
            app, 3,
            Intent(app, MainActivity::class.java)
                .putExtra("tab", 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(app, "sar_log")
            .setContentTitle(
                if (fresh.size == 1) "Log: ${newest.optString("dir")}"
                else "${fresh.size} new Log entries for you"
            )
            .setContentText(newest.optString("summary"))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("${newest.optString("summary")}\n${newest.optString("text")}")
            )
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(app.getColor(R.color.torviro_red))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // If notifications are not allowed, the entries are already stored as seen, so this batch
        // is not announced again.
        try {
            app.getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notif)
        } catch (e: SecurityException) { /* notifications not allowed */ }
    }
}

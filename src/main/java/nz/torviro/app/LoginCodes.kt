package nz.torviro.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// --- Two-factor login codes ------------------------------------------------------------------
// The device keeps its own copies of the shared TOTP secrets (hex), stored in prefs as JSON and
// identified by (group, login). A push carries only a hash of a secret, so we match it against a
// locally computed hash of every secret we hold.

object LoginCodes {
    /** TOTP timestep in seconds. */
    const val PERIOD = 30
    private const val NOTIFICATION_ID = 7

    /** Read by the UI: the account whose login code should be shown. */
    val showRequest = MutableStateFlow("")

    const val EXTRA_SHOW = "showcode"

    /** 6-digit TOTP for a secret at [timeMs]. [secretHex] is the account secret as hex.
     *  HOTP over the timestep counter, dynamic truncation, mod 10^6 (HmacSHA1). */
    fun code(secretHex: String, timeMs: Long): String {
        // A 40-character secret, the only length accounts() keeps, becomes a 20-byte key.
        val key = secretHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Timestep counter, e.g. timeMs 95_000 gives 95 s / 30 = 3.
        var counter = (timeMs / 1000) / PERIOD
        val buffer = ByteArray(8) { 0 }
        // HOTP needs the counter as 8 bytes, most significant byte first.
        for (i in 7 downTo 0) { buffer[i] = (counter and 0xFF).toByte(); counter = counter shr 8 }
        val digest = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(buffer)
        // The HmacSHA1 digest is 20 bytes. The low nibble of its last byte picks an offset of
        // 0..15, so offset + 3 stays within the digest.
        val offset = digest[19].toInt() and 0xF
        // The top bit is masked so the 31-bit value is non-negative and the modulo gives
        // 0..999999.
        val binary = ((digest[offset].toInt() and 0x7F) shl 24) or ((digest[offset + 1].toInt() and 0xFF) shl 16) or
            ((digest[offset + 2].toInt() and 0xFF) shl 8) or (digest[offset + 3].toInt() and 0xFF)
        // Keeps leading zeros, e.g. 42 becomes "000042".
        return "%06d".format(binary % 1_000_000)
    }

    /** Seconds until the current code rolls over. */
    fun secondsLeft(timeMs: Long): Int = PERIOD - ((timeMs / 1000) % PERIOD).toInt()

    fun accounts(prefs: Prefs): List<CodeAccount> = try {
        // No stored value means no accounts. Malformed JSON also yields an empty list through the
        // catch.
        val arr = JSONArray(prefs.codeAccountsJson.ifEmpty { "[]" })
        (0 until arr.length()).map { val o = arr.getJSONObject(it)
            CodeAccount(o.optString("server"), o.optInt("group"), o.optString("login"), o.optString("secret"), o.optLong("paired")) }
            .filter { it.secret.length == 40 }
    } catch (e: Exception) { emptyList() }

    /**
     * Rewrites the whole stored list each time.
     */
    private fun save(prefs: Prefs, list: List<CodeAccount>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("server", it.server).put("group", it.group)
            .put("login", it.login).put("secret", it.secret).put("paired", it.paired)) }
        prefs.codeAccountsJson = arr.toString()
    }

    /** Add or replace (same group+login) an account. */
    fun add(prefs: Prefs, c: CodeAccount) = save(prefs, accounts(prefs)
        .filterNot { it.group == c.group && it.login.equals(c.login, true) } + c)

    /**
     * Login is matched case-insensitively, as in add().
     */
    fun remove(prefs: Prefs, c: CodeAccount) = save(prefs, accounts(prefs)
        .filterNot { it.group == c.group && it.login.equals(c.login, true) })

    /** SHA-256 hex of the lowercased secret — the hash that pushes carry. */
    fun check(secretHex: String): String =
        MessageDigest.getInstance("SHA-256").digest(secretHex.lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Handle push topics: `logincode:<hash>` shows a notification for the matching account;
     *  `logincodedone:<hash>` clears it. */
    fun onPush(app: SarApp, topics: List<String>) {
        for (t in topics) {
            val (kind, rest) = when {
                t.startsWith("logincodedone:") -> "done" to t.substringAfter(':')
                t.startsWith("logincode:") -> "show" to t.substringAfter(':')
                else -> continue
            }
            // check() returns lowercase hex, so the pushed hash is lowercased to compare.
            val hash = rest.lowercase()
            val acc = accounts(app.prefs).find { check(it.secret) == hash } ?: continue  // no such account here
            val nm = app.getSystemService(NotificationManager::class.java)
            // Every push uses one notification ID, so "done" cancels whatever is shown and a new
            // request replaces the previous one.
            if (kind == "done") { nm.cancel(NOTIFICATION_ID); continue }
            app.log.i("Login codes: a web login waits for the code of ${acc.login}: notification")
            // The fixed request code with FLAG_UPDATE_CURRENT makes the pending intent carry the
            // latest account's extras.
            val pi = PendingIntent.getActivity(app, NOTIFICATION_ID,
                Intent(app, MainActivity::class.java)
                    .putExtra("tab", 4).putExtra(EXTRA_SHOW, "${acc.group}/${acc.login}")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The notification disappears after 600_000 ms, which is 10 minutes.
            val notification = NotificationCompat.Builder(app, "sar_logincode")
                    .setContentTitle("Web login waiting for your code")
                    .setContentText("The TorviRo web site asks for the login code of ${acc.login}. Tap to see it.")
                    .setSmallIcon(R.drawable.ic_notification).setColor(0xFFC62828.toInt())
                    .setAutoCancel(true).setTimeoutAfter(600_000).setContentIntent(pi).build()
            try {
                nm.notify(NOTIFICATION_ID, notification)
            } catch (e: SecurityException) {
                // Notification permission missing: nothing to show.
            }
        }
    }
}

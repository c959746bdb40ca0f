package nz.torviro.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
                    .setSmallIcon(R.drawable.ic_notification).setColor(app.getColor(R.color.torviro_red))
                    .setAutoCancel(true).setTimeoutAfter(600_000).setContentIntent(pi).build()
            try {
                nm.notify(NOTIFICATION_ID, notification)
            } catch (e: SecurityException) {
                // Notification permission missing: nothing to show.
            }
        }
    }
}

// The phone acting as its own authenticator for the TorviRo web site: the
// 6-digit codes are computed from the paired secret in the app, so they need
// no internet.
const val LEVEL_SUPERVISOR = 20

@Composable
fun LoginCodesCard(app: SarApp, canPair: Boolean) {
    // Show if we are a Supervisor (we can pair someone) or already paired.
    //
    // A tick every second keeps the shown code and its seconds current.
    val accounts = remember { mutableStateOf(LoginCodes.accounts(app.prefs)) }
    // Hidden when we cannot pair and nothing is paired. The account list is read once here, so a
    // pairing added elsewhere shows only after a change made in this card.
    if (!canPair && accounts.value.isEmpty()) return
    // Kept in state so that each tick redraws the code and its seconds.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) { now.value = System.currentTimeMillis(); delay(1000) }
    }
    // Pairing: whether the form is open, the code typed, a request running,
    // and the message shown.
    val pairing = remember { mutableStateOf(false) }
    val pairCode = remember { mutableStateOf("") }     // the 8-digit pairing code to redeem in the app
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val askRemove = remember { mutableStateOf<CodeAccount?>(null) }
    // Which code is being shown, and until when.
    val shownKey = remember { mutableStateOf("") }
    val shownUntil = remember { mutableStateOf(0L) }
    // Whether we asked TorviRo to pair this phone and wait for the answer.
    val waiting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val showNow by LoginCodes.showRequest.collectAsState()   // another part of the app asked to show a code
    LaunchedEffect(showNow) {
        if (showNow.isNotEmpty()) {
            shownKey.value = showNow
            shownUntil.value = System.currentTimeMillis() + SHOW_MS
            // Updating now at once shows the code straight away, instead of after the next
            // one-second tick.
            now.value = System.currentTimeMillis()
            // Clearing the request lets the same account be asked for again later. Otherwise a
            // repeated value would not restart this effect.
            LoginCodes.showRequest.value = ""
        }
    }
    // Every 15 seconds, check that this group's pairings still hold on the
    // Server, and forget those that no longer do.
    LaunchedEffect(canPair) {
        if (!canPair) return@LaunchedEffect
        while (true) {
            // Only this group's pairings are checked, so those of other groups are never dropped
            // by this loop.
            for (a in LoginCodes.accounts(app.prefs).filter { it.group == app.prefs.group }) {
                try {
                    // Only an explicit false from the Server removes a pairing. Any other answer,
                    // or an exception, keeps it.
                    if (withContext(Dispatchers.IO) { pairStatusCheck(app, a) } == false) {
                        LoginCodes.remove(app.prefs, a)
                        accounts.value = LoginCodes.accounts(app.prefs)
                        note.value = "The pairing of ${a.login} was removed in TorviRo (or another phone was paired since)."
                        app.log.i("Login codes: Group ${a.group}, ${a.login} no longer paired on the Server: removed")
                    }
                } catch (_: Exception) { /* no signal right now: leave the pairings as they are */ }
            }
            // The 15 s count starts after the whole pass, so slow answers make the checks further
            // apart.
            delay(15_000)
        }
    }
    // Keyed on waiting, so this starts again each time waiting turns true and ends when it turns
    // false. The first poll comes 3 s after the request.
    LaunchedEffect(waiting.value) {
        // While we are waiting for the Server to pair us, check for the answer.
        while (waiting.value) {
            delay(3_000)
            try {
                val res = withContext(Dispatchers.IO) { pairRequestState(app) }
                when (res.optString("state")) {
                    "paired" -> {
                        val a = CodeAccount(
                            server = res.optString("server"), group = res.optInt("group"),
                            login = res.optString("login"), secret = res.optString("secret"),
                            paired = System.currentTimeMillis()
                        )
                        // Only a secret of exactly 40 characters is stored. Anything else,
                        // including a missing one, counts as no secret and the phone stays
                        // unpaired.
                        if (a.secret.length == 40) {
                            LoginCodes.add(app.prefs, a)
                            accounts.value = LoginCodes.accounts(app.prefs)
                            app.log.i("Login codes: paired by TorviRo for Group ${a.group}, ${a.login} on ${a.server}")
                            note.value = "Paired: when the web site asks for the code, tap 'Show the web login code'."
                        } else {
                            note.value = "The Server's answer has no secret: pair again."
                        }
                        waiting.value = false; pairing.value = false
                    }
                    "refused" -> {
                        note.value = "TorviRo refused to pair this phone."
                        waiting.value = false; pairing.value = false
                    }
                    "none" -> {
                        note.value = "The request has expired: no one pressed Pair in TorviRo." +
                                " Ask again, or use a pairing code."
                        // Unlike paired and refused, an expired request leaves the form open, so a
                        // pairing code can still be typed without starting over.
                        waiting.value = false
                    }
                }
            } catch (_: Exception) { /* no signal yet: ask again in a moment */ }
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Login codes for the TorviRo web site", fontWeight = FontWeight.Bold)
            Text("Supervisors log in to the TorviRo web site with their login, password and a 6-digit code" +
                 " from this phone. Pair the phone once; when the web site asks for the code, tap 'Show the web login code'" +
                 " (it changes every 30 seconds and needs no internet). Only needed for Supervisor logins.", style = MaterialTheme.typography.bodySmall)

            for (a in accounts.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Group ${a.group}, ${a.login}" + (if (a.server.isNotEmpty()) "  (${a.server})" else ""), style = MaterialTheme.typography.bodySmall)
                        val key = "${a.group}/${a.login}"
                        // The key is group/login, so one code shows at a time. It hides on the
                        // first tick at or after shownUntil.
                        if (shownKey.value == key && now.value < shownUntil.value) {
                            val code = LoginCodes.code(a.secret, now.value)
                            // Six digits shown as two groups of three, easier to read.
                            Text("${code.substring(0, 3)} ${code.substring(3)}", fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                            Text("${LoginCodes.secondsLeft(now.value)} seconds", style = MaterialTheme.typography.bodySmall)
                        } else {
                            OutlinedButton(onClick = { shownKey.value = key; shownUntil.value = System.currentTimeMillis() + SHOW_MS; now.value = System.currentTimeMillis() }) { Text("Show the web login code") }
                        }
                    }
                    if (canPair) TextButton(onClick = { askRemove.value = a }) { Text("Remove") }
                }
            }

            // Pair our own login (the one we logged in with); the button is
            // off once it is paired.
            if (canPair) {
                // Logins are compared ignoring case, so "Smith" and "smith" count as the same
                // login.
                val paired = accounts.value.any { it.group == app.prefs.group && it.login.equals(app.prefs.login, ignoreCase = true) }
                if (paired) Text("This phone is paired for your login ${app.prefs.login}.", color = SarGreen, fontWeight = FontWeight.Bold)
                else if (accounts.value.isEmpty()) Text("No login is paired with this phone.")
                if (!pairing.value) {
                    // Ask TorviRo to pair this phone; a pairing code is the
                    // other way.
                    OutlinedButton(onClick = { pairing.value = true; waiting.value = true; note.value = ""; scope.launch { askForPairing(app, waiting, note) } },
                        enabled = !paired) {
                        Text(if (paired) "Paired with TorviRo" else "Pair with TorviRo")
                    }
                } else {
                    if (waiting.value) {
                        Text("Asked TorviRo to pair this phone with your login ${app.prefs.login}.", fontWeight = FontWeight.Bold)
                        Text("In TorviRo: Database Users. A Supervisor (or you, logged in there as ${app.prefs.login}) presses the red button" +
                             " 'Pair ${app.prefs.login}'s phone'. Waiting, for 10 minutes at most...", style = MaterialTheme.typography.bodySmall)
                    }
                    Text((if (waiting.value) "Or with a pairing code: " else "") +
                         "1. On a PC, make a pairing code for your login ${app.prefs.login}: in TorviRo, Database Users," +
                         " your login, 'Pair the App'; or on the web site: your name at the top, Login codes.\n" +
                         "2. Enter that 8-digit code here. It works once, for 10 minutes.",
                        style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only digits are kept, and at most 8. Pair is enabled only at exactly 8
                        // digits and while no redeem is running.
                        OutlinedTextField(pairCode.value, { pairCode.value = it.filter { c -> c.isDigit() }.take(8) }, Modifier.weight(1f),
                            label = { Text("Pairing code") }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        Button(onClick = {
                            busy.value = true; note.value = ""
                            scope.launch { completePairing(app, pairCode, accounts, waiting, pairing, note, busy) }
                        }, enabled = !busy.value && pairCode.value.length == 8) { Text("Pair") }
                    }
                    // The Server is told to cancel only when a pairing request is still open.
                    // Closing the form after a redeem sends nothing.
                    TextButton(onClick = { pairing.value = false; pairCode.value = ""; if (waiting.value) { waiting.value = false; scope.launch { withContext(Dispatchers.IO) { cancelPairRequest(app) } } } }) { Text("Cancel") }
                }
            }

            if (note.value.isNotEmpty()) Text(note.value, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Confirm removing a pairing.
    askRemove.value?.let { a ->
        AlertDialog(onDismissRequest = { askRemove.value = null },
            confirmButton = {
                TextButton(onClick = {
                    // Tell the Server too, and forget the pairing here only
                    // once it has confirmed.
                    busy.value = true
                    scope.launch {
                        // The pairing is forgotten here only when the Server confirms (err is
                        // null). Busy greys out Remove until the answer comes, so it cannot be
                        // pressed twice.
                        val err = forgetPairing(app, a.group, a.login)
                        if (err == null) { LoginCodes.remove(app.prefs, a); accounts.value = LoginCodes.accounts(app.prefs); note.value = "Removed." }
                        else note.value = "Not removed: $err"
                        busy.value = false; askRemove.value = null
                    }
                }, enabled = !busy.value) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { askRemove.value = null }) { Text("Cancel") } },
            title = { Text("Remove the login codes of Group ${a.group}, ${a.login}?") },
            text = { Text("This phone will no longer show codes for this login.") })
    }
}

/**
 * 90 s covers three 30-second code periods, so the code on screen changes up to three times while
 * shown.
 */
private const val SHOW_MS = 90_000L   // keep the code on screen for 90 s

/** Asks the Server to unpair [login] of [group]: null once it has, else why not. */
suspend fun forgetPairing(app: SarApp, group: Int, login: String): String? {
    val a = LoginCodes.accounts(app.prefs).find { it.group == group && it.login.equals(login, true) }
        ?: return "This phone has no pairing for $login."
    return try {
        if (withContext(Dispatchers.IO) { app.api.unpair(a.login, LoginCodes.check(a.secret)) }) null
        else "the Server does not know this pairing."
    } catch (e: Exception) { e.message ?: "No connection to the Server" }
}

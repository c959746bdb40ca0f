/*
 * Shows messages newest first under a form that sends one to a single login or to the whole
 * Operation. A LaunchedEffect keyed on reload polls app.api.messages every 30 seconds with since,
 * the newest time seen, and merges each reply into items by id. Because since is held outside the
 * effect, it survives a restart, so after a send only newer messages are asked for. Sending goes
 * through Outbox.submit, and busy holds the button off until the attempt ends.
 */
package nz.torviro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Messages to me and to the Operation's group, new ones fetched every 30 seconds, and a form
// that sends one to a login or to the group.
@Composable
fun MessagesScreen(app: SarApp) {
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts at 0, so the first poll passes 0; after that it follows the Server's now or the
    // newest message time.
    var since by remember { mutableLongStateOf(0L) }
    var error by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var toGroup by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload) { while (true) {
        try {
            val j = withContext(Dispatchers.IO) { app.api.messages(since) }
            val arr = j.optJSONArray("items")
            val fresh = if (arr == null) emptyList() else (0 until arr.length()).map { arr.getJSONObject(it) }
            // Only new ones come: they join those already shown, newest first.
            val ids = fresh.map { it.optString("id") }.toSet()
            // A fresh copy replaces the one shown with the same id. For example, shown [A t=5] and
            // fresh [B t=7, A t=5] give ids {B, A}; nothing is kept from before, and the result is
            // [B, A].
            items = (fresh + items.filter { it.optString("id") !in ids }).sortedByDescending { it.optLong("time") }
            // The reply's now wins; without it, the newest time in the list is used, and with an
            // empty list the previous since stays.
            since = j.optLong("now", items.maxOfOrNull { it.optLong("time") } ?: since)
            error = ""
        } catch (e: ApiException) {
            // Unlike the Log, every Server refusal shows its message; no code is singled out.
            error = e.message ?: ""
        } catch (e: Exception) { error = "No connection to the Server" }
        delay(30000)
    } }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Messages", style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(toGroup, { toGroup = it })
                    Text("To everyone in the Operation")
                }
                // The recipient field is hidden for group messages and strips spaces on every
                // keystroke, so none can be typed inside a login.
                if (!toGroup) OutlinedTextField(to, { to = it.trim() }, Modifier.fillMaxWidth(),
                    label = { Text("To (TorviRo login)") }, singleLine = true)
                OutlinedTextField(text, { text = it.take(1000) }, Modifier.fillMaxWidth(),
                    label = { Text("Message") }, minLines = 2)
                // Sending needs non-blank text and either the group box or a recipient.
                Button(onClick = {
                    busy = true; note = ""
                    scope.launch {
                        try {
                            val r = withContext(Dispatchers.IO) {
                                // The outbox label is the first 30 characters of the text. A group
                                // message sends an empty recipient and the chosen Operation name;
                                // a direct one sends an empty Operation.
                                Outbox.submit(app, "Message", text.trim().take(30), "/api/messages",
                                    app.api.messageBody(if (toGroup) "" else to, toGroup, text.trim(),
                                        if (toGroup) app.prefs.ops else ""))
                            }
                            note = if (r.queued) Outbox.keptText("The message", r.noOps) else "Sent."
                            // Only the text is cleared, so the recipient and group choice stay for
                            // the next message; on an exception the text stays too.
                            text = ""
                            reload++
                        } catch (e: Exception) {
                            note = e.message ?: "No connection to the Server"
                        } finally { busy = false }
                    }
                }, enabled = !busy && text.isNotBlank() && (toGroup || to.isNotEmpty())) {
                    Text(if (busy) "Sending..." else "Send")
                }
                if (note.isNotEmpty()) Text(note)
                if (error.isNotEmpty()) Text(error, color = SarRed)
                if (items.isEmpty()) Text("No messages.")
            }
        }
        items(items.size, key = { items[it].optString("id") }) { i ->
            val m = items[i]
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    // Group messages name their Operation; direct ones show the to login.
                    val whom = if (m.optBoolean("group")) "everyone in ${m.optString("ops")}" else m.optString("to")
                    Text("${hhmm.format(Date(m.optLong("time")))}  ${m.optString("from")} → $whom",
                        style = MaterialTheme.typography.bodySmall)
                    Text(m.optString("text"), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Times print as hours and minutes in the phone's default time zone, from the millisecond time
 * field; one formatter is shared by every card.
 */
private val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())

/*
 * Shows the Team's Log as cards under a form for a new entry. A LaunchedEffect keyed on reload
 * polls app.api.log on the IO dispatcher every 30 seconds, replacing items and error with each
 * reply. A successful send bumps reload, which cancels that loop and starts it again, so the new
 * entry shows at once instead of after up to 30 seconds. Sending goes through Outbox.submit with
 * the phone's last known position, and busy keeps the button off until the attempt ends. All state
 * is held by remember, so it is lost when the screen leaves composition.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The Team's Log, reloaded every 30 seconds, and a form that adds an entry at this phone's position.
@Composable
fun LogScreen(app: SarApp) {
    val context = LocalContext.current
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var summary by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    // Bumping reload restarts the polling effect; its value is read nowhere else.
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload) { while (true) {
        try {
            val j = withContext(Dispatchers.IO) { app.api.log() }
            val arr = j.optJSONArray("items")
            // Each poll replaces the whole list; a reply with no items array empties it.
            items = if (arr == null) emptyList() else (0 until arr.length()).map { arr.getJSONObject(it) }
            // A successful reply clears the error unless it carries an _offline text, which is
            // then shown in red.
            error = j.optString("_offline")
        } catch (e: ApiException) {
            // 409 means no Operation is open; any other Server refusal shows its own message.
            error = if (e.code == 409) "No Operation is open." else (e.message ?: "")
        } catch (e: Exception) { error = "No connection to the Server" }
        delay(30000)
    } }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Log", style = MaterialTheme.typography.titleLarge)
                // Input beyond 100 characters is cut off as it is typed; the text below is cut at
                // 2000.
                OutlinedTextField(summary, { summary = it.take(100) }, Modifier.fillMaxWidth(),
                    label = { Text("Summary") }, singleLine = true)
                OutlinedTextField(text, { text = it.take(2000) }, Modifier.fillMaxWidth(),
                    label = { Text("Text") }, minLines = 2)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(priority, { priority = it })
                    Text("Priority")
                }
                // The button needs a non-blank summary and no send in progress; the text may be
                // empty.
                Button(onClick = {
                    busy = true; note = ""
                    scope.launch {
                        try {
                            // At this phone's position; 0/0 when it has none.
                            val at = Tracking.lastLocation(context)
                            val r = withContext(Dispatchers.IO) {
                                Outbox.submit(app, "Log entry", summary.trim(), "/api/log", app.api.logBody(
                                    summary.trim(), text.trim(), priority, at?.latitude ?: 0.0, at?.longitude ?: 0.0))
                            }
                            // The form is cleared only after submit returns, whether the entry was
                            // sent or queued; an exception leaves the typed entry in place for
                            // another try.
                            note = if (r.queued) Outbox.keptText("The Log entry", r.noOps) else "Sent."
                            summary = ""; text = ""; priority = false
                            reload++
                        } catch (e: Exception) {
                            note = e.message ?: "No connection to the Server"
                        } finally { busy = false }
                    }
                }, enabled = !busy && summary.isNotBlank()) { Text(if (busy) "Sending..." else "Add to the Log") }
                if (note.isNotEmpty()) Text(note)
                if (error.isNotEmpty()) Text(error, color = SarRed)
                if (items.isEmpty()) Text("No Log entries.")
            }
        }
        // Each entry's id is its list key; Compose throws if two entries share one.
        items(items.size, key = { items[it].optString("id") }) { i ->
            val e = items[i]
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    // The header line is the dir field, marked when the entry is fromMe and
                    // coloured red when it is forMe.
                    Text(e.optString("dir") + if (e.optBoolean("fromMe")) "  (from me)" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (e.optBoolean("forMe")) SarRed else androidx.compose.ui.graphics.Color.Unspecified)
                    Text(e.optString("summary"), fontWeight = FontWeight.Bold)
                    if (e.optString("text").isNotEmpty()) Text(e.optString("text"))
                }
            }
        }
    }
}

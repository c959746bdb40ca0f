/*
 * Shows the task list from the Server and reloads it every 30 seconds, keeping the last good list
 * when a reload fails. TasksScreen holds the screen state; TasksHeader reads it, and each row gets
 * it from TasksScreenItemLambda. openTaskFile downloads a task attachment into the cache and hands
 * it to another app through a chooser. cssColor turns a Server colour string into a Compose
 * colour.
 */
package nz.torviro.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun TasksScreen(app: SarApp, onOpenMap: () -> Unit = {}) {
    // Only the reload loop writes items, team, onlyMine and error, and TasksHeader only reads
    // them; open and fileError are shared with the rows alone.
    val items = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val team = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val open = remember { mutableStateOf("") }
    val fileError = remember { mutableStateOf("") }
    val onlyMine = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Reload the task list every 30 seconds.
    LaunchedEffect(Unit) { while (true) {
        try {
            // A failed call leaves items as they were, sets only error, and the loop still waits
            // 30 seconds.
            val r = withContext(Dispatchers.IO) { app.api.tasks() }
            val arr = r.optJSONArray("items")
            val list = if (arr == null) emptyList() else (0 until arr.length()).map { arr.getJSONObject(it) }
            // Ids are padded before they compare as strings, so "10" sorts above "9".
            items.value = list.sortedByDescending { it.optString("id").padStart(20, '0') }
            team.value = r.optString("team")
            onlyMine.value = r.optBoolean("onlyMine")
            // optString gives "" when "_offline" is absent, so a good reload clears an earlier
            // error.
            error.value = r.optString("_offline")
        } catch (e: ApiException) {
            // A 409 from the Server means no Operation is open; other API errors show their
            // message, or nothing if it is null.
            error.value = if (e.code == 409) "No Operation is open." else (e.message ?: "")
        } catch (e: Exception) { error.value = "No connection to the Server" }
        // The loop suspends here, so leaving the screen cancels it.
        delay(30000)
    } }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
                TasksHeader(team, error, onlyMine, items)
            }
            val list = items.value
            // Keys are task ids, so rows keep their state across reloads; ids must be unique,
            // because LazyColumn rejects duplicate keys.
            items(list.size, key = { list[it].optString("id") }) { idx ->
                TasksScreenItemLambda(list, open, onOpenMap, scope, app, context, fileError)(this, idx)
            }
        }
    }

suspend fun openTaskFile(app: SarApp, context: Context, taskId: String, n: Int) {
    val (file, type) = withContext(Dispatchers.IO) {
        val a = app.api.taskFile(taskId, n)
        val dir = java.io.File(context.cacheDir, "files").apply { mkdirs() }
        // Emptying the folder first keeps only the latest attachment in the cache.
        dir.listFiles()?.forEach { it.delete() }
        // For example, "report:v2?.pdf" becomes "report_v2_.pdf", and an empty name becomes
        // "attachment".
        val safe = a.name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifEmpty { "attachment" }
        java.io.File(dir, safe).apply { writeBytes(a.bytes) } to a.type
    }
    // The authority is the package name plus ".files"; getUriForFile throws if no provider with
    // that authority serves the folder.
    val uri = androidx.core.content.FileProvider.getUriForFile(
        context, "${context.packageName}.files", file)
    val open = android.content.Intent(android.content.Intent.ACTION_VIEW)
        .setDataAndType(uri, type.substringBefore(';').ifEmpty { "*/*" })
        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        // The chooser also carries the read grant, so the app picked there can read the URI.
        context.startActivity(android.content.Intent.createChooser(open, "Open with")
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) {
        // Any failure to start the chooser turns into this readable message for the caller.
        throw Exception("No program on this phone opens this file.")
    }
}

@Composable
fun TasksHeader(team: MutableState<String>, error: MutableState<String>, onlyMine: MutableState<Boolean>,
                items: MutableState<List<JSONObject>>) {
    Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Tasks", style = MaterialTheme.typography.titleLarge)
        if (team.value.isNotEmpty()) Text("Team ${team.value}")
        if (onlyMine.value) Text("Only your Team's Tasks are shown.", style = MaterialTheme.typography.bodySmall)
        if (error.value.isNotEmpty()) Text(error.value, color = SarRed)
        // This also shows beside the error when no load has succeeded yet.
        if (items.value.isEmpty()) Text("No Tasks.")
    }
}

/** A CSS colour from the Server ("#rrggbb" or a name); grey when it can't be read. */
fun cssColor(css: String): Color =
    try { Color(android.graphics.Color.parseColor(css.trim())) } catch (_: Exception) { Color.Gray }

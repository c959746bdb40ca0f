/*
 * Renders one task, read from a JSONObject, as a card row: a colour strip beside a column of name,
 * status and team lines. The shared open state holds the id of the expanded task, and only when it
 * equals this row's id are the type, description, a map button and file buttons shown. AreaAction
 * writes the task area's name and bounds into MapTarget.focus before calling onShowArea.
 * FileAction clears fileError, then opens file n in a coroutine on the given scope and writes any
 * failure back into fileError, which this row shows while expanded.
 */
package nz.torviro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Card content for one task row: colour strip, summary lines and, when open, details and actions.
internal class TasksScreenItemContent(
    val task: JSONObject,
    val id: String,
    val onShowArea: () -> Unit,
    val open: MutableState<String>,
    val scope: CoroutineScope,
    val app: SarApp,
    val context: Context,
    val fileError: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // IntrinsicSize.Min sizes the row to its tallest child, so the strip's fillMaxHeight
        // stretches to match the text column.
        Row(modifier = Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
            val colour = task.optString("color")
            Box(modifier = Modifier
                .width(8.dp)
                .fillMaxHeight()
                .background(cssColor(colour)))
            Column(modifier = Modifier.padding(10.dp).weight(1f)) {
                val tid = task.optString("taskId")
                // For taskId "T3" and name "Ridge" this gives "T3  Ridge"; an empty or missing
                // taskId leaves just the name.
                val nm = (if (tid.isNotEmpty()) "$tid  " else "") + task.optString("name")
                Text(nm, fontWeight = FontWeight.Bold,
                    color = if (task.optBoolean("priority")) SarRed else Color.Unspecified)
                val team = task.optString("team")
                // Status "Open" with team "Alpha" reads "Open  -  Alpha"; without a team only the
                // status shows.
                Text(task.optString("status") + if (team.isNotEmpty()) "  -  $team" else "",
                    style = MaterialTheme.typography.bodySmall)
                if (task.optBoolean("mine"))
                    Text("My Team's Task", style = MaterialTheme.typography.labelSmall,
                        color = SarRed)
                // Details appear only in the row whose id matches open.value.
                if (open.value == id) {
                    val type = task.optString("type")
                    if (type.isNotEmpty())
                        Text(type, style = MaterialTheme.typography.labelMedium)
                    Text(task.optString("desc"))
                    task.optJSONObject("area")?.let { area ->
                        Button(onClick = area.AreaAction(onShowArea), content = { Text("Show on map") })
                    }
                    // optInt yields 0 for a missing count, so no file row appears; buttons are
                    // numbered from 1, so three files give File 1, File 2 and File 3.
                    val nFiles = task.optInt("files")
                    if (nFiles > 0) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (n in 1..nFiles)
                                OutlinedButton(onClick = scope.FileAction(fileError, app, context, id, n),
                                    content = { Text(if (nFiles == 1) "Open attached file" else "File $n") })
                        }
                    }
                    // An empty string means there is no error to show.
                    if (fileError.value != "")
                        Text(fileError.value, color = SarRed)
                }
            }
        }
    }
}

/** "Show on map": the Map tab flies to this area (a Task's "area"). */
fun JSONObject.AreaAction(onShowArea: () -> Unit): () -> Unit = {
    MapTarget.focus.value = MapTarget.Area(optString("name"), optDouble("north"), optDouble("east"),
        optDouble("south"), optDouble("west"))
    onShowArea()
}

/** Opens attached file [n] of the Task; a failure shows under the Task. */
fun CoroutineScope.FileAction(fileError: MutableState<String>, app: SarApp, context: Context, taskId: String, n: Int): () -> Unit = {
    fileError.value = ""
    launch {
        // A failure is caught inside the coroutine, and a null message falls back to a fixed text.
        try { openTaskFile(app, context, taskId, n) }
        catch (e: Exception) { fileError.value = e.message ?: "No connection to the Server" }
    }
}

package nz.torviro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val SarRed = Color(0xFFC62828)

// Loads the operations list, shows the current operation and lists each operation as a clickable card.
@Composable
private fun OpsScreen(app: SarApp, choose: Boolean, onDone: () -> Unit) {
    var ops by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var current by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }  // distinguishes "no operations" from "still loading"
    val scope = rememberCoroutineScope()

    // Runs once when the screen enters composition; a recomposition does not reload the list.
    LaunchedEffect(Unit) {
        try {
            val j = withContext(Dispatchers.IO) { loadOpsJson(app) }
            val arr = j.getJSONArray("ops")
            // A non-object entry or a missing "ops" array throws, so the error text shows instead
            // of the list.
            ops = (0 until arr.length()).map { arr.getJSONObject(it) }
            current = j.optString("current")
            // The comms flag is stored only when the server reports a current operation.
            if (current.isNotEmpty()) app.prefs.opsComms = j.optBoolean("comms")
            loaded = true
            // With exactly one operation and no explicit choice requested, its details load and
            // the screen closes without waiting for a tap.
            if (ops.size == 1 && !choose) {
                withContext(Dispatchers.IO) { loadOpsDetail(app, ops) }
                onDone()
            }
        } catch (e: Exception) {
            errorMsg = e.message ?: "No connection to the Server"
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Operation", style = MaterialTheme.typography.headlineMedium)
        if (choose) OutlinedButton(onClick = onDone) { Text("No Operation selected") }
        if (errorMsg.isNotEmpty()) {
            Text(errorMsg, color = SarRed)
            OutlinedButton(onClick = onDone) { Text("Cancel") }
        }
        if (loaded && ops.isEmpty()) {
            Text("There is no active Operation now. Tracking starts sending when one is opened.")
            Button(onClick = onDone) { Text("OK") }
        }
        ops.forEach { op ->
            val name = op.getString("name")
            Card(Modifier.fillMaxWidth().clickable {
                scope.launch {
                    // Load failures are swallowed here; the result is judged only by the lookup
                    // below.
                    withContext(Dispatchers.IO) { runCatching { loadOpsDetail(app, listOf(op)) } }
                    // A missing entry counts the same as an empty one; only a non-empty entry
                    // shows the error.
                    if (singleOperation[name]?.isEmpty() != false) {
                        app.prefs.ops(name, op.optString("details"), emptyList(), op.optBoolean("comms"))
                        onDone()
                    } else errorMsg = "Unable to get Operation details from Server."
                }
            }) {
                Column(Modifier.padding(16.dp)) {
                    // Marks the operation whose name matches the server's current one.
                    Text(name + if (name == current) "  (in use)" else "", fontWeight = FontWeight.Bold)
                    Text(op.optString("details"))
                }
            }
        }
    }
}

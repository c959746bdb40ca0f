package nz.torviro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Ships the app's own log to the server, with the note the member typed.
private suspend fun sendLog(
    app: SarApp, logNote: MutableState<String>, busy: MutableState<Boolean>,
    logResult: MutableState<String>,
) {
    val msg = try {
        withContext(Dispatchers.IO) {
            app.api.sendAppLog(app.log.recentText(), logNote.value.trim())
        }
        // Cleared only after a successful send; a failed send keeps the typed note for another
        // try.
        logNote.value = ""
        "Sent. Thank you."
    } catch (e: Exception) {
        e.message ?: "No connection to the Server"
    } finally {
        busy.value = false
    }
    // Set after busy is cleared, with either the thanks or the error text.
    logResult.value = msg
}

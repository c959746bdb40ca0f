package nz.torviro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the chosen full callsign. On success it shows the stored callsign;
// on error it shows the error message in the ham note.
private suspend fun saveCallsign(
    app: SarApp, full: String, callNow: MutableState<String>,
    hamNote: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            app.api.setHamCallsign(full)
        }
        // Shows the callsign read back from prefs rather than the requested one.
        callNow.value = app.prefs.callsign
        hamNote.value = "Saved: your callsign is ${callNow.value}"
    } catch (e: Exception) {
        hamNote.value = e.message ?: "No connection to the Server"
    } finally {
        // Cleared on success and failure alike, so the button never stays busy.
        busy.value = false
    }
}

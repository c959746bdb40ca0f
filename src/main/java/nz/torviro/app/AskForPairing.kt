/*
 * Sends a pair request to the Server off the main thread and logs the login. If that throws,
 * waiting is cleared and note tells the user to use a pairing code.
 */
package nz.torviro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun askForPairing(
    app: SarApp,
    waiting: MutableState<Boolean>,
    note: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) { startPairRequest(app) }
        app.log.i(
            "Login codes: pairing asked for ${app.prefs.login}",
        )
    } catch (e: Exception) {
        // On success, waiting is left as the caller set it.
        waiting.value = false
        note.value = "The Server did not take the request (${e.message}): use a pairing code."
    }
}

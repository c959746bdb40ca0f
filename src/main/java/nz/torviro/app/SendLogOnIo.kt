/*
 * Sends recent log text and the trimmed note to the server.
 */
package nz.torviro.app

import androidx.compose.runtime.MutableState

private suspend fun sendLogOnIo(app: SarApp, logNote: MutableState<String>) {
    app.api.sendAppLog(app.log.recentText(), logNote.value.trim())
}

package nz.torviro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Same flow as login with an invite code; no credentials are kept.
 */
suspend fun redeemLoginInvite(app: SarApp, onLoggedIn: () -> Unit, host: MutableState<String>, group: MutableState<String>, code: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            app.api.redeemInvite(host.value, group.value.toInt(), code.value.trim())
        }
        // Called only when redemption returns without throwing.
        onLoggedIn()
    } catch (e: Exception) {
        error.value = e.message ?: "No connection to the Server"
    } finally {
        busy.value = false
    }
}

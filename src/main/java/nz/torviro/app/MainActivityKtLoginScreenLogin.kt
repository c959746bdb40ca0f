package nz.torviro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs in on the IO dispatcher, then keeps or forgets the credentials
 * depending on the "remember" choice. Any failure ends up in [error].
 */
suspend fun performLogin(app: SarApp, onLoggedIn: () -> Unit, host: MutableState<String>, group: MutableState<String>, login: MutableState<String>, password: MutableState<String>, rememberIt: MutableState<Boolean>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            // A group that is not an integer makes toInt throw, and its message is shown.
            app.api.loginNew(host.value, group.value.toInt(), login.value.trim(), password.value)
        }
        // Reached only after a successful login, so a failed attempt leaves stored credentials
        // untouched.
        app.prefs.setRememberLogin(rememberIt.value)
        if (rememberIt.value) {
            app.prefs.keep(
                group.value.toInt(),
                login.value.trim(),
                password.value, app.prefs.fullName, false
            )
        } else {
            app.prefs.forgetKept()
        }
        onLoggedIn()
    } catch (e: Exception) {
        error.value = e.message ?: "No connection to the Server"
    } finally {
        // Cleared on success and failure alike, so the form is unlocked again.
        busy.value = false
    }
}

/*
 * Shows the login kept in app.prefs and lets the user log in with it again, or ask for it to be
 * forgotten. The caller owns the state objects passed in, so it sees every change made here. A tap
 * sets busy and clears keptError, then launches a coroutine in scope that calls app.api.loginNew
 * off the main thread. On success it calls onLoggedIn; on failure it writes a message into
 * keptError. The forget link only sets askForget.
 */
package nz.torviro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The remembered-login block of the login screen: one tap logs in again with
 * the kept login, or asks that it be forgotten (through [askForget]).
 */
class LoginScreenColumnContent(
    private val app: SarApp,
    private val who: String,
    private val scope: CoroutineScope,
    private val onLoggedIn: () -> Unit,
    private val keptError: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val host: MutableState<String>,
    private val askForget: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() { var keptError by this.keptError; var busy by this.busy; val host by this.host
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The heading depends on whether the kept login came from an invitation.
            Text(
                if (app.prefs.keptInvite) "This phone's login from your invitation"
                else "Your login, remembered on this phone",
                fontWeight = FontWeight.Bold,
            )
            Text(
                "$who (${app.prefs.keptLogin}), " +
                    "GroupID ${app.prefs.keptGroup}",
            )
            // keptError is empty when there is nothing to show, so the error line takes no space.
            if (keptError.isNotEmpty()) {
                Text(keptError, color = SarRed)
            }
            // One tap logs in again with what is kept; a failure is shown
            // above the button.
            Button(
                onClick = remember(scope, app, onLoggedIn) {
                    {
                        busy = true
                        // The previous error is cleared before each attempt, so an old message
                        // never sits beside a new try.
                        keptError = ""
                        // The finally block resets busy on every outcome, which enables the button
                        // again.
                        scope.launch {
                            try {
                                // The result is discarded: reaching the next line without an
                                // exception counts as success.
                                withContext(Dispatchers.IO) {
                                    app.api.loginNew(
                                        host, app.prefs.keptGroup,
                                        app.prefs.keptLogin,
                                        app.prefs.keptPassword,
                                    )
                                }
                                onLoggedIn()
                            } catch (e: ApiException) {
                                // For example, code 401 with keptInvite false gives the
                                // password-changed hint. Any other code shows the exception's own
                                // message.
                                keptError = when {
                                    e.code == 401 && app.prefs.keptInvite ->
                                        "This login no longer works (a new " +
                                            "invitation was sent, or it was removed). " +
                                            "Ask your TorviRo manager for a new invitation."
                                    e.code == 401 ->
                                        "The password was changed: log in below " +
                                            "with the new one."
                                    else -> e.message ?: "No connection to the Server"
                                }
                            } catch (e: Exception) {
                                // Failures that are not an ApiException, such as network errors,
                                // end up here.
                                keptError = e.message ?: "No connection to the Server"
                            } finally { busy = false }
                        }
                    }
                },
                enabled = !busy && host.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (busy) "Logging in..." else "Log in again as $who")
            }
            // This block only raises the flag and never clears it.
            TextButton(onClick = remember { { askForget.value = true } }) { Text("Forget this phone's login") }
        }
    }
}

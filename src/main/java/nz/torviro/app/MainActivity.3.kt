package nz.torviro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val SarRed = Color(0xFFC62828)

@Composable
private fun LoginScreen(app: SarApp, onSuccess: () -> Unit) {
    val masterHost = remember { mutableStateOf(app.prefs.masterHost) }
    // Form fields start from the saved prefs, so a returning user sees the last Group ID, login
    // and server.
    val group = remember { mutableStateOf(if (app.prefs.group > 0) app.prefs.group.toString() else "") }
    val login = remember { mutableStateOf(app.prefs.login) }
    // The password is never prefilled: it always starts empty and must be typed again for the
    // plain login.
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val showCodeEntry = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val hasKept = remember { mutableStateOf(app.prefs.hasKept) }
    val keptError = remember { mutableStateOf("") }
    val rememberLogin = remember { mutableStateOf(app.prefs.rememberLogin) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.torviro_logo),
                contentDescription = null,
                modifier = Modifier.height(48.dp)
            )
            Text("  TorviRo", style = MaterialTheme.typography.headlineLarge,
                color = SarRed, fontWeight = FontWeight.Bold)
        }
        // Both forms share the group, server and error state, so values typed in one are still
        // there after switching to the other.
        if (showCodeEntry.value) {
            Text("Enter the GroupID and the invitation code from your e-mail.")
            OutlinedTextField(group.value,
                { group.value = it.filter(Char::isDigit) }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { Text("Group ID") })
            // The code is uppercased as typed, so letter case in the e-mail does not matter.
            OutlinedTextField(code.value, { code.value = it.uppercase() },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Invitation code") })
            ServerField(masterHost.value, { masterHost.value = it },
                "As in the e-mail. A local Server on the WiFi is found by itself.")
            if (error.value.isNotEmpty()) Text(error.value, color = SarRed)
            // Only letters and digits count toward the minimum of 10, so separators do not. For
            // example, "ABCDE-FGHIJ" has 11 characters and 10 counted, which enables the button.
            val enabled = !busy.value && group.value.isNotEmpty() &&
                code.value.count { it.isLetterOrDigit() } >= 10 && masterHost.value.isNotEmpty()
            Button(
                onClick = { submitCode(scope, busy, error, onSuccess, app, masterHost, group, code) },
                modifier = Modifier.fillMaxWidth(), enabled = enabled
            ) {
                Text(if (busy.value) "Checking the code..." else "Use the invitation code")
            }
            // The error is cleared on switching because both forms show the same error state.
            OutlinedButton({ showCodeEntry.value = false; error.value = "" },
                modifier = Modifier.fillMaxWidth()) { Text("Back") }
        } else {
            if (hasKept.value) {
                // This state lives inside the kept-login branch, so it is dropped once the branch
                // leaves composition after forgetting.
                val askForget = remember { mutableStateOf(false) }
                // An empty stored name falls back to the kept login.
                val name = app.prefs.keptName.ifEmpty { app.prefs.keptLogin }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Welcome back", style = MaterialTheme.typography.titleMedium)
                        Text("Log in again as $name.")
                        Button(
                            onClick = {
                                val keptScope = scope
                                keptScope.launch {
                                    // The old message is cleared first so a new attempt never
                                    // shows a stale error.
                                    keptError.value = ""
                                    busy.value = true
                                    try {
                                        app.keptLogin(masterHost.value, null)
                                        onSuccess()
                                    } catch (e: Exception) {
                                        // Order matters: deauthorization is checked before the
                                        // GroupID message, and any other rejection shows its own
                                        // message. Every non-rejection exception gets the hotspot
                                        // hint.
                                        keptError.value = when {
                                            e is LoginRejectedException && e.deauthorized ->
                                                "You are no longer logged in: log in with TorviRo, or scan"
                                            e is LoginRejectedException &&
                                                e.message == "invalid GroupID" ->
                                                "Invalid GroupID: use the invitation code"
                                            e is LoginRejectedException -> e.message ?: "Login rejected"
                                            else -> "Log in again without wireless: join the TorviRo Hotspot, and then press this button again"
                                        }
                                    } finally {
                                        // Runs after success and failure alike, so the buttons are
                                        // enabled again.
                                        busy.value = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value && masterHost.value.isNotEmpty()
                        ) { Text(if (busy.value) "Logging in..." else "Log in again") }
                        if (keptError.value.isNotEmpty()) Text(keptError.value, color = SarRed)
                        Text("No invitation code left? Press the button longer (2 seconds) and choose: Create the Server (WiFi and invitation code)")
                        TextButton({ askForget.value = !askForget.value }) {
                            Text(if (askForget.value) "Cancel" else "Forget this phone")
                        }
                    }
                }
                if (askForget.value) {
                    AlertDialog(
                        onDismissRequest = { askForget.value = false },
                        confirmButton = {
                            TextButton({
                                // The dialog closes first, then prefs are cleared, then hiding the
                                // card removes the kept-login branch from the screen.
                                askForget.value = false
                                app.prefs.forgetKept()
                                hasKept.value = false
                                // Clearing the kept-login error means no old message remains from
                                // the forgotten login.
                                keptError.value = ""
                            }) { Text("Forget") }
                        },
                        dismissButton = {
                            TextButton({ askForget.value = false }) { Text("Cancel") }
                        },
                        title = { Text("Forget this phone?") },
                        text = {
                            Text(
                                if (app.prefs.keptInvite) "For a phone that goes to someone else. " +
                                    "To log in again on this phone you then need a new " +
                                    "invitation code from your TorviRo manager."
                                else "This phone then no longer remembers the login: you type " +
                                    "the password again."
                            )
                        }
                    )
                }
                Text("Or log in with another TorviRo login:",
                    style = MaterialTheme.typography.bodySmall)
            }
            Text("Log in with your TorviRo login.")
            OutlinedTextField(group.value,
                { group.value = it.filter(Char::isDigit) }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { Text("Group ID") })
            OutlinedTextField(login.value, { login.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("TorviRo login") })
            OutlinedTextField(password.value, { password.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = { Text("Password") })
            // The whole row toggles the option, not only the checkbox itself.
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable {
                    rememberLogin.value = !rememberLogin.value
                }) {
                Checkbox(checked = rememberLogin.value,
                    onCheckedChange = { rememberLogin.value = it })
                Text("Remember on this phone")
            }
            ServerField(masterHost.value, { masterHost.value = it },
                "A local Server on the WiFi is found by itself. " +
                    "Else its name or IP address (name:port for another port than 8058)")
            if (error.value.isNotEmpty()) Text(error.value, color = SarRed)
            // A login of only spaces is refused, while a password only has to be non-empty.
            val enabled = !busy.value && group.value.isNotEmpty() &&
                login.value.isNotBlank() && password.value.isNotEmpty() &&
                masterHost.value.isNotEmpty()
            Button(
                onClick = { submitLogin(scope, busy, error, app, onSuccess, masterHost,
                    group, login, password, rememberLogin) },
                modifier = Modifier.fillMaxWidth(), enabled = enabled
            ) { Text(if (busy.value) "Logging in..." else "Log in") }
            OutlinedButton({ showCodeEntry.value = true; error.value = "" },
                modifier = Modifier.fillMaxWidth()) { Text("Use an invitation code") }
            // Shown only on the plain login form, not while an invitation code is being entered.
            LoginCodesCard(app, false)
        }
    }
}

/*
 * Runs the app's single Compose UI, which moves between a login form, an Operation chooser and a
 * five-tab home screen; which one shows is held in `AppScreens` state, whose starting point comes
 * from the saved prefs. Notification intents reach the UI only through shared flows: `takeExtras`
 * writes `MainActivity.requestedTab` and `LoginCodes.showRequest`, and the composables collect
 * them. The login handlers set `busy` and clear the error on the main thread. They then launch
 * coroutines that call the API on the IO dispatcher, and those coroutines always reset `busy` in
 * `finally`. While the home screen is composed, a loop checks the chosen Operation, sends waiting
 * changes and recounts queued positions every 20 seconds.
 */
package nz.torviro.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Red and green accent colours. */
val SarRed = Color(0xFFC62828)
val SarGreen = Color(0xFF2E7D32)

/** The app's one activity: the notification extras name the tab to open and the code to show. */
class MainActivity : ComponentActivity() {
    // Extras are read before `setContent`, so the first composition already sees a requested tab
    // or code in the shared flows.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeExtras(intent)
        setContent { MaterialTheme { AppScreens(application as SarApp) } }
    }

    // When the running activity gets a new intent, only its extras are used. They go to the same
    // shared flows, so the composed screens react without being rebuilt.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeExtras(intent)
    }

    // Reads the two extras this activity understands and publishes them to process-wide state.
    private fun takeExtras(i: Intent) {
        // -1 is the default for an intent without "tab", and only values of 0 or more are written.
        // An intent with no tab therefore never clears a request that is still pending.
        i.getIntExtra("tab", -1).let { if (it >= 0) requestedTab.value = it }
        // `showRequest` is set only when the extra is present, so an intent without it leaves any
        // earlier request in place.
        i.getStringExtra(LoginCodes.EXTRA_SHOW)?.let { LoginCodes.showRequest.value = it }
    }

    // Lives for the whole process, not per activity instance. `HomeScreen` resets the value to -1
    // after applying it.
    companion object {
        /** A tab asked for from outside (a notification); -1 = none. */
        val requestedTab = MutableStateFlow(-1)
    }
}

/**
 * The three top-level states of `AppScreens`: `Login` leads to `Ops` after a sign-in, and `Ops`
 * leads to `Home` once an Operation is chosen or skipped.
 */
enum class Screen { Login, Ops, Home }

/** The TorviRo servers, each with a note shown beside its host name. */
val TORVIRO_SERVERS = listOf(
    "dtb-nz.torviro.nz" to "New Zealand only",
    "dtb-eu.torviro.net" to "",
)

/**
 * Holds the top-level navigation. It starts on `Home` when prefs say the user is logged in,
 * otherwise on `Login`. `showOps` tells `OpsScreen` whether the user opened it on purpose (true)
 * or arrived right after logging in (false).
 */
@Composable
fun AppScreens(app: SarApp) {
    var screen by remember { mutableStateOf(if (app.prefs.loggedIn) Screen.Home else Screen.Login) }
    var showOps by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(0) }

    // Checked here, above every screen, so a reported change of the server certificate's
    // fingerprint interrupts whichever screen is showing. Skipped if the user already
    // answered "not now" to this fingerprint.
    val pending by CertWatch.changed.collectAsState()
    // `notNow` is the fingerprint the user postponed. It is compared against the pending change's
    // new fingerprint.
    val notNow by CertWatch.notNow.collectAsState()
    // The dialog is composed before the screen switch, so it overlays any of the three screens. If
    // a later change brings a different fingerprint, it no longer equals `notNow`, and the dialog
    // shows again.
    pending?.let { change ->
        if (change.newFp != notNow) CertChangedDialog(app, change)
    }

    when (screen) {
        // A fresh login resets the tab to Map (0) and sets `showOps` false, which lets `OpsScreen`
        // pick a lone Operation by itself.
        Screen.Login -> LoginScreen(app) { showOps = false; tab = 0; screen = Screen.Ops }
        Screen.Ops -> OpsScreen(app, showOps) { screen = Screen.Home }
        // Logging out calls `Tracking.shutDown` before switching back to the login form.
        Screen.Home -> HomeScreen(
            app = app,
            tab = tab,
            setTab = { tab = it },
            onChangeOps = { showOps = true; screen = Screen.Ops },
            onLogout = { Tracking.shutDown(app); screen = Screen.Login },
        )
    }
}

/**
 * Formats a fingerprint for reading: uppercase, in groups of 4 characters, with the first 8 groups
 * on line one and the rest on line two. A 64-character string gives 16 groups, 8 per line. A
 * string of 32 characters or fewer leaves the second line empty, but the line break is still
 * there.
 */
private fun fingerprintText(fp: String): String {
    val hex = fp.uppercase()
    val chunks = hex.chunked(4)
    return chunks.take(8).joinToString(" ") + "\n" + chunks.drop(8).joinToString(" ")
}

// Asks the user to trust a server's new certificate or to postpone the decision.
// Dismissing or choosing "not now" remembers the new fingerprint so the dialog is not shown again for it.
@Composable
private fun CertChangedDialog(app: SarApp, c: CertChange) {
    // Trusting runs on the IO dispatcher. The button does not close the dialog itself: it stays
    // until the collected change or `notNow` in `AppScreens` changes.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { CertWatch.notNow.value = c.newFp },
        confirmButton = {
            TextButton(onClick = {
                scope.launch(Dispatchers.IO) { CertWatch.trust(app, c) }
            }) { Text("Trust the new one") }
        },
        dismissButton = {
            TextButton(onClick = { CertWatch.notNow.value = c.newFp }) { Text("Not now") }
        },
        title = { Text("Certificate changed") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    c.name + " has another certificate than the one this phone trusts. " +
                        "That is normal when its administrator gave it a new certificate."
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "If you do not know why it changed, ask first: someone else could be pretending to be the Server.",
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text("Trusted until now:", fontSize = 13.sp)
                // Both fingerprints go through `fingerprintText` in a monospace font, so the
                // groups line up for comparison by eye.
                Text(fingerprintText(c.oldFp), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(6.dp))
                Text("The new one:", fontSize = 13.sp)
                Text(fingerprintText(c.newFp), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        },
    )
}

/**
 * Offers three ways in: logging in again with credentials kept on the phone, a
 * group/login/password form, and an invitation-code form. Each field starts from prefs once; the
 * password is never prefilled. `busy` is shared by every button on the screen, so only one sign-in
 * runs at a time.
 */
@Composable
private fun LoginScreen(app: SarApp, onSuccess: () -> Unit) {
    val masterHost = remember { mutableStateOf(app.prefs.masterHost) }
    // A stored group of 0 or less shows as an empty field. That keeps the login buttons disabled
    // until a group is typed.
    val group = remember { mutableStateOf(if (app.prefs.group > 0) app.prefs.group.toString() else "") }
    val login = remember { mutableStateOf(app.prefs.login) }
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
        // `showCodeEntry` switches the whole column between the invitation form and the normal
        // login. `group`, `masterHost` and `error` are the same state in both.
        if (showCodeEntry.value) {
            Text("Enter the GroupID and the invitation code from your e-mail.")
            // Only digits get through, so `toInt()` later normally succeeds. A number too large
            // for an Int still throws there, and that exception's message becomes the shown error.
            OutlinedTextField(group.value,
                { group.value = it.filter(Char::isDigit) }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { Text("Group ID") })
            OutlinedTextField(code.value, { code.value = it.uppercase() },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Invitation code") })
            ServerField(masterHost.value, { masterHost.value = it },
                "As in the e-mail. A local Server on the WiFi is found by itself.")
            if (error.value.isNotEmpty()) Text(error.value, color = SarRed)
            // Only letters and digits count toward the minimum of 10. "ABCD-EFGH-IJ" has 10 and
            // enables the button, while "ABCD-EFGH-I" has 9 and does not.
            val enabled = !busy.value && group.value.isNotEmpty() &&
                code.value.count { it.isLetterOrDigit() } >= 10 && masterHost.value.isNotEmpty()
            Button(
                onClick = { useInviteClick(scope, busy, error, onSuccess, app, masterHost, group, code) },
                modifier = Modifier.fillMaxWidth(), enabled = enabled
            ) {
                Text(if (busy.value) "Checking the code..." else "Use the invitation code")
            }
            // Clears the error so a failed code message is not carried over to the login form,
            // which shows the same `error` state.
            OutlinedButton({ showCodeEntry.value = false; error.value = "" },
                modifier = Modifier.fillMaxWidth()) { Text("Back") }
        } else {
            if (hasKept.value) {
                val askForget = remember { mutableStateOf(false) }
                // The greeting falls back to the kept login when no name was kept.
                val name = app.prefs.keptName.ifEmpty { app.prefs.keptLogin }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Welcome back", style = MaterialTheme.typography.titleMedium)
                        Text("Log in again as $name.")
                        // Uses only the server field from this screen; the kept group and login
                        // are not read from the form. `busy` blocks the other buttons while this
                        // runs.
                        Button(
                            onClick = {
                                scope.launch {
                                    keptError.value = ""
                                    busy.value = true
                                    try {
                                        app.keptLogin(masterHost.value, null)
                                        onSuccess()
                                    } catch (e: Exception) {
                                        // The order of the branches matters. A deauthorized
                                        // rejection is checked first, then the exact message
                                        // "invalid GroupID", then any other rejection with its own
                                        // message. Any exception that is not a
                                        // `LoginRejectedException` gets the hotspot advice.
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
                                        busy.value = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value && masterHost.value.isNotEmpty()
                        ) { Text(if (busy.value) "Logging in..." else "Log in again") }
                        if (keptError.value.isNotEmpty()) Text(keptError.value, color = SarRed)
                        Text("No invitation code left? Press the button longer (2 seconds) and choose: Create the Server (WiFi and invitation code)")
                        // The same button opens and cancels the confirmation, and its label
                        // follows `askForget`.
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
                                // Forgetting clears the kept prefs and hides the card right away
                                // through `hasKept`; it does not wait for the next screen entry.
                                askForget.value = false
                                app.prefs.forgetKept()
                                hasKept.value = false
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
            // The whole row toggles the choice, not just the checkbox. The value is only saved to
            // prefs by `performLogin` after a successful login.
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
            // The login must contain a non-blank character, while the password only needs to be
            // non-empty. A password of spaces passes, and it is sent untrimmed.
            val enabled = !busy.value && group.value.isNotEmpty() &&
                login.value.isNotBlank() && password.value.isNotEmpty() &&
                masterHost.value.isNotEmpty()
            Button(
                onClick = { loginClick(scope, busy, error, app, onSuccess, masterHost,
                    group, login, password, rememberLogin) },
                modifier = Modifier.fillMaxWidth(), enabled = enabled
            ) { Text(if (busy.value) "Logging in..." else "Log in") }
            OutlinedButton({ showCodeEntry.value = true; error.value = "" },
                modifier = Modifier.fillMaxWidth()) { Text("Use an invitation code") }
            LoginCodesCard(app, false)
        }
    }
}

/**
 * Reads the current value of a text state holder, like the other one-line accessors below.
 */
fun loginScreenLambda27(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda30(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda33(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda36(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda39(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Used by the click handlers to mark a sign-in as running or finished.
 */
fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun loginScreenLambda42(state: MutableState<String>): String {
    return state.value
}

private fun loginScreenLambda45(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loginScreenLambda46(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun loginScreenLambda48(state: MutableState<String>): String {
    return state.value
}

private fun loginScreenLambda51(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loginScreenLambda52(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun loginScreenLambda54(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda57(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loginScreenLambda58(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Marks the sign-in as running, clears the previous error and signs in in the background.
private fun useInviteClick(scope: CoroutineScope, inFlight: MutableState<Boolean>, error: MutableState<String>, onLoggedIn: () -> Unit, app: SarApp, host: MutableState<String>, group: MutableState<String>, code: MutableState<String>) {
    // `busy` is set inside the click handler itself, before the coroutine starts. A second tap in
    // the same frame therefore finds the button disabled and cannot start a second redemption.
    setBusy(inFlight, true)
    setError(error, "")
    // `redeemLoginInvite` resets `busy` in its `finally`, so the button comes back after success
    // or failure.
    scope.launch { redeemLoginInvite(app, onLoggedIn, host, group, code, error, inFlight) }
}

private fun loginScreenLambda72(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun loginScreenLambda73(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Marks the sign-in as running, clears the previous error and signs in in the background.
private fun loginClick(scope: CoroutineScope, inFlight: MutableState<Boolean>, error: MutableState<String>, app: SarApp, onLoggedIn: () -> Unit, host: MutableState<String>, group: MutableState<String>, login: MutableState<String>, password: MutableState<String>, remember: MutableState<Boolean>) {
    // Same order as `useInviteClick`: mark busy and clear the old error before launching.
    setBusy(inFlight, true)
    setError(error, "")
    // Unlike the other handler, this one also hands the password and the "remember" choice to the
    // coroutine.
    scope.launch { performLogin(app, onLoggedIn, host, group, login, password, remember, error, inFlight) }
}

/**
 * An editable server field with a dropdown of the known servers. The user can type any host or
 * pick one from the list. The `open` flag is shared by the anchor, the trailing arrow and the
 * menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerField(host: String, onChange: (String) -> Unit, help: String) {
    val open = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = isMenuOpen(open),
        onExpandedChange = { setMenuOpen(open, it) }
    ) {
        // Every edit is trimmed before it is stored, so spaces cannot be typed at either end. A
        // pasted " host " becomes "host".
        OutlinedTextField(value = host, onValueChange = { onChange(it.trim()) }, modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable, true), label = { Text("Server") }, trailingIcon = { serverFieldTrailingIcon(open) }, supportingText = { serverFieldSupporting(help) }, singleLine = true)
        // Tapping outside the menu closes it without changing the field.
        ExposedDropdownMenu(expanded = isMenuOpen(open), onDismissRequest = { setMenuOpen(open, false) }) {
            serverFieldMenuContent(onChange, open)
        }
    }
}

fun isMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun serverFieldTrailingIcon(state: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isMenuOpen(state))
}

@Composable
fun serverFieldSupporting(help: String) {
    Text(help)
}

// One item per TorviRo server; a pick fills the field and closes the menu.
@Composable
fun ColumnScope.serverFieldMenuContent(onChange: (String) -> Unit, state: MutableState<Boolean>) {
    // An empty note shows the host alone. A non-empty note is added in parentheses, for example
    // "dtb-nz.torviro.nz  (New Zealand only)".
    for ((host, note) in TORVIRO_SERVERS) DropdownMenuItem(
        text = { Text(if (note.isEmpty()) host else "$host  ($note)") },
        onClick = { onChange(host); setMenuOpen(state, false) })
}

/** The Server's open Operations. */
fun loadOpsJson(app: SarApp): JSONObject = app.api.ops()

/** What choosing each Operation on the Server gave: "" = done, else why it failed. */
val opsChoiceResults: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

/** Chooses the first listed Operation on the Server; the outcome is kept in [opsChoiceResults]. */
suspend fun chooseFirstOps(app: SarApp, ops: List<JSONObject>) {
    // An empty list throws here, outside the `try`, so nothing is recorded for it. Results are
    // keyed by name, so two Operations with the same name share one entry.
    val name = ops[0].getString("name")
    try {
        // Only a normal return from this call records the name as done ("").
        OpsChoice(app, mutableStateOf(ops))()
        opsChoiceResults[name] = ""
    } catch (e: Exception) {
        // The failure is recorded and then rethrown. Callers that ignore the exception can still
        // read the outcome from `opsChoiceResults`.
        opsChoiceResults[name] = e.message ?: "No connection to the Server"
        throw e
    }
}

// Loads the operations list, shows the current operation and lists each operation as a clickable card.
@Composable
private fun OpsScreen(app: SarApp, choose: Boolean, onDone: () -> Unit) {
    // Fetches the Server's open Operations once per visit and lists them as cards. If it came here
    // right after login and exactly one Operation is open, it picks that one by itself. Tapping a
    // card chooses that Operation, saves it to prefs and leaves through `onDone`.
    var ops by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var current by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }  // distinguishes "no operations" from "still loading"
    val scope = rememberCoroutineScope()

    // Keyed on `Unit`, so the list is fetched once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        try {
            val j = withContext(Dispatchers.IO) { loadOpsJson(app) }
            val arr = j.getJSONArray("ops")
            ops = (0 until arr.length()).map { arr.getJSONObject(it) }
            current = j.optString("current")
            // The comms flag is stored only when the Server names a current Operation.
            if (current.isNotEmpty()) app.prefs.opsComms = j.optBoolean("comms")
            loaded = true
            // The automatic pick happens only with exactly one Operation and when the user did not
            // ask to change. If choosing fails, the catch below shows the message and `onDone` is
            // not called.
            if (ops.size == 1 && !choose) {
                withContext(Dispatchers.IO) { chooseFirstOps(app, ops) }
                onDone()
            }
        } catch (e: Exception) {
            errorMsg = e.message ?: "No connection to the Server"
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Operation", style = MaterialTheme.typography.headlineMedium)
        // When the user came to change the Operation, this lets them leave without choosing one.
        if (choose) OutlinedButton(onClick = onDone) { Text("No Operation selected") }
        if (errorMsg.isNotEmpty()) {
            Text(errorMsg, color = SarRed)
            OutlinedButton(onClick = onDone) { Text("Cancel") }
        }
        // `loaded` keeps the "no Operation" message from flashing while the list is still being
        // fetched.
        if (loaded && ops.isEmpty()) {
            Text("There is no active Operation now. Tracking starts sending when one is opened.")
            Button(onClick = onDone) { Text("OK") }
        }
        ops.forEach { op ->
            val name = op.getString("name")
            Card(Modifier.fillMaxWidth().clickable {
                scope.launch {
                    // `runCatching` swallows the rethrown exception, so success is judged only
                    // from the recorded result.
                    withContext(Dispatchers.IO) { runCatching { chooseFirstOps(app, listOf(op)) } }
                    // `?.isEmpty() != false` is true for "" and also for no entry at all (null).
                    // It is false only for a recorded message: "" leads to saving, while "timeout"
                    // leads to the error text.
                    if (opsChoiceResults[name]?.isEmpty() != false) {
                        // Saves the choice with the card's details and comms flag and an empty
                        // list for the third argument.
                        app.prefs.ops(name, op.optString("details"), emptyList(), op.optBoolean("comms"))
                        onDone()
                    } else errorMsg = "Unable to get Operation details from Server."
                }
            }) {
                Column(Modifier.padding(16.dp)) {
                    // The Operation the Server reports as current is marked "(in use)".
                    Text(name + if (name == current) "  (in use)" else "", fontWeight = FontWeight.Bold)
                    Text(op.optString("details"))
                }
            }
        }
    }
}

/**
 * Hosts the five tabs under a row of status banners fed by `Outbox`, `OpsWatch` and the local
 * position counts. It asks for permissions, drives `Tracking`, and starts a 20-second loop that
 * checks the Operation, sends waiting changes and counts queued positions. The clue screen, when
 * open, replaces everything below the dialogs.
 */
@Composable
private fun HomeScreen(
    app: SarApp,
    tab: Int,
    setTab: (Int) -> Unit,
    onChangeOps: () -> Unit,
    onLogout: () -> Unit,
) {
    val ctx = LocalContext.current
    var showClue by remember { mutableStateOf(false) }
    // A tab asked for from outside is opened once, then the request is cleared.
    val wantedTab by MainActivity.requestedTab.collectAsState()
    // Resetting the request to -1 means a later request for the same tab changes the value again
    // and reruns this effect. A request also closes the clue screen, so the tab is visible.
    LaunchedEffect(wantedTab) {
        if (wantedTab >= 0) { setTab(wantedTab); showClue = false; MainActivity.requestedTab.value = -1 }
    }
    // Ask once for location and, on Android 13 and later, for notifications.
    var locationGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    // Only the fine-location answer decides `locationGranted`. The coarse-location and
    // notification answers are not read here.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        locationGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        if (locationGranted) Tracking.update(app)
    }
    LaunchedEffect(Unit) {
        val needed = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (!locationGranted) permissions.launch(needed.toTypedArray())
        // `Tracking.update` runs on every entry, whether or not the permission request was
        // launched.
        Tracking.update(app)
    }
    val outboxWaiting by Outbox.waiting.collectAsState()
    val outboxProblem by Outbox.problem.collectAsState()
    val outboxNoOps by Outbox.noOps.collectAsState()
    val heldOther by Outbox.heldOther.collectAsState()
    val heldOtherName by Outbox.heldOtherName.collectAsState()
    val opsClosed by OpsWatch.closed.collectAsState()
    val opsDeleted by OpsWatch.deleted.collectAsState()
    val opsMissing by OpsWatch.missing.collectAsState()
    val opsDifferent by OpsWatch.different.collectAsState()
    // Both counts stay 0 until the first pass of the loop below finishes.
    var posHere by remember { mutableStateOf(0) }
    var posOther by remember { mutableStateOf(0) }
    // Run once on opening, off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { Outbox.refresh(app); Words.load(app); LogWatch.check(app) }
    }
    // The Operation checked, and positions kept on the phone, for this Operation and for others,
    // counted every 20 seconds.
    LaunchedEffect(Unit) {
        // The loop ends when `HomeScreen` leaves composition: `LaunchedEffect` cancels it, and
        // `delay` is where the cancellation takes effect.
        while (true) {
            val counts = withContext(Dispatchers.IO) { checkOps(app); countOps(app) }
            posHere = counts.first
            posOther = counts.second
            delay(20_000)
        }
    }
    val status by Tracking.status.collectAsState()
    // `onDismissRequest` does nothing, so Back or a tap outside cannot close this dialog. The user
    // must choose to keep sending or to stop.
    if (status.askContinue) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { Tracking.keepSending(app) }) { Text(stringResource(R.string.still_searching)) } },
            dismissButton = { TextButton(onClick = { Tracking.stopSending(app) }) { Text(stringResource(R.string.stop_sending)) } },
            title = { Text(stringResource(R.string.stopped_title)) },
            text = { Text(stringResource(R.string.stopped_body)) },
        )
    }
    // The dialogs above are already composed, so they stay over the clue screen. The early
    // `return` skips the Scaffold, and Back closes the clue screen instead of leaving the
    // activity.
    if (showClue) {
        BackHandler { showClue = false }
        ClueScreen(app) { showClue = false }
        return
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(Color(0xFFF3EDF7))
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The tab indices 0 to 4 match the `when` below. A requested tab above 4 shows
                // `MeScreen` with no top tab highlighted.
                TopTab("Map",      Icons.Default.LocationOn, tab == 0) { setTab(0) }
                TopTab("Log",      Icons.AutoMirrored.Default.List, tab == 1) { setTab(1) }
                TopTab("Messages", Icons.Default.Email, tab == 2) { setTab(2) }
                TopTab("Tasks",    Icons.Default.CheckCircle, tab == 3) { setTab(3) }
                TopTab("You",      Icons.Default.Person, tab == 4) { setTab(4) }
            }
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // What is still kept on the phone for this Operation.
            val waiting = listOfNotNull(
                if (outboxWaiting > 0) "$outboxWaiting change(s)" else null,
                if (posHere > 0) "$posHere position(s)" else null,
            ).joinToString(" and ")
            // The chosen Operation was closed: tapping clears the notice and goes to choosing another one.
            if (opsClosed.isNotEmpty()) {
                // The deletion sentence is added only when `OpsWatch` reports something deleted.
                Text(
                    "Operation $opsClosed was closed." +
                        (if (opsDeleted.isNotEmpty()) " The $opsDeleted kept for it on the phone were deleted." else "") +
                        " Tap here to choose another one.",
                    Modifier.fillMaxWidth().background(Color(0xFFFFF3CD)).clickable { OpsWatch.clear(); onChangeOps() }
                        .padding(8.dp),
                )
            }
            // An Operation with the same name but a different identity: nothing is sent to it.
            if (opsDifferent.isNotEmpty()) {
                // The banners in this chain are exclusive: a different Operation wins over one
                // that is not there yet. That wins over changes with no Operation chosen, which
                // wins over plain waiting.
                Text(
                    "The Operation ${app.prefs.ops} on $opsDifferent is a different one with the same name: nothing is sent to it" +
                        (if (waiting.isNotEmpty()) " ($waiting kept on the phone)" else "") + ". Ask your Supervisor.",
                    Modifier.fillMaxWidth().background(Color(0xFFF8D7DA)).padding(8.dp),
                )
            } else if (opsMissing.isNotEmpty()) {
                // The chosen Operation is not there yet: what is waiting stays on the phone until it is.
                Text(
                    "Operation ${app.prefs.ops} is not on $opsMissing yet." +
                        if (waiting.isNotEmpty()) " $waiting are kept on the phone: sent as soon as it is there."
                        else " The App goes on in it as soon as it is there.",
                    Modifier.fillMaxWidth().background(Color(0xFFFFF3CD)).padding(8.dp),
                )
            } else if (outboxWaiting > 0 && outboxNoOps) {
                // Shown only when changes are waiting and the outbox reports that no Operation is
                // chosen. The tap opens `OpsScreen` in change mode.
                Text(
                    "$outboxWaiting change(s) waiting: no Operation is chosen. Tap here to choose one: they are sent then.",
                    Modifier.fillMaxWidth().background(Color(0xFFFFF3CD)).clickable { onChangeOps() }.padding(8.dp),
                )
            } else if (waiting.isNotEmpty()) {
                Text("$waiting waiting for a connection: sent by themselves",
                    Modifier.fillMaxWidth().background(Color(0xFFFFF3CD)).padding(8.dp))
            }
            // `posOther` is what `countOps` counts as queued for any Operation other than the
            // current one.
            if (heldOther > 0 || posOther > 0) {
                val what = listOfNotNull(
                    if (heldOther > 0) "$heldOther change(s)" else null,
                    if (posOther > 0) "$posOther position(s)" else null,
                ).joinToString(" and ")
                Text(
                    "$what kept for Operation ${heldOtherName.ifEmpty { "of before" }}: sent when you are " +
                        "in it again, deleted when it is closed.",
                    Modifier.fillMaxWidth().background(Color(0xFFE2E3E5)).padding(8.dp),
                )
            }
            if (outboxProblem.isNotEmpty()) {
                // Tapping clears the problem in `Outbox`, and the banner disappears when the
                // collected value changes.
                Text(outboxProblem + "  (tap to close)",
                    Modifier.fillMaxWidth().background(Color(0xFFF8D7DA)).clickable { Outbox.clearProblem() }
                        .padding(8.dp))
            }
            // `weight(1f)` gives the tab content whatever height the banners leave.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when (tab) {
                    0 -> MapScreen(app, locationGranted, onClue = { showClue = true })
                    1 -> LogScreen(app)
                    2 -> MessagesScreen(app)
                    // The Tasks tab can switch to the map through `setTab`, the same path the top
                    // row uses.
                    3 -> TasksScreen(app, onOpenMap = { setTab(0) })
                    else -> MeScreen(app, locationGranted, onChangeOps = onChangeOps, onLogout = onLogout)
                }
            }
        }
    }
}

/**
 * Each tab takes an equal share of the row through `weight(1f)`, so the five tabs split the width
 * in fifths. The selected tab is shown in red, bold, with an under-bar.
 */
@Composable
private fun RowScope.TopTab(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) SarRed else Color(0xFF49454F)
    Column(
        Modifier.weight(1f).clickable(onClick = onClick).padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.height(22.dp))
        // No wrapping and one line, so a long label is cut off rather than making one tab taller
        // than the others.
        Text(label, color = color, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            softWrap = false, maxLines = 1)
        // Red under-bar indicating the active tab.
        Box(Modifier.padding(top = 4.dp).fillMaxWidth(0.6f).height(3.dp)
            .background(if (selected) SarRed else Color.Transparent))
    }
}

/**
 * Passes the change straight to `CertWatch.trust`.
 */
fun trustCertChange(app: SarApp, change: CertChange) {
    CertWatch.trust(app, change)
}

/**
 * Runs on the IO dispatcher from the home screen's 20-second loop.
 */
fun checkOps(app: SarApp) {
    OpsWatch.check(app)
}

/**
 * Refreshes the outbox and sends it if anything waits, then counts the position queue. The result
 * is (current Operation, all others): 12 queued with 9 for the current Operation gives (9, 3).
 */
fun countOps(app: SarApp): Pair<Int, Int> {
    Outbox.refresh(app)
    if (Outbox.waiting.value > 0) Outbox.sendAll(app)
    val mine = app.queue.countFor(OpsRef.current(app.prefs))
    val total = app.queue.count()
    return mine to (total - mine)
}

/**
 * Logs in on the IO dispatcher, then keeps or forgets the credentials
 * depending on the "remember" choice. Any failure ends up in [error].
 */
suspend fun performLogin(app: SarApp, onLoggedIn: () -> Unit, host: MutableState<String>, group: MutableState<String>, login: MutableState<String>, password: MutableState<String>, rememberIt: MutableState<Boolean>, error: MutableState<String>, busy: MutableState<Boolean>) {
    // Prefs change only after `loginNew` returns. A failed login leaves the remember choice and
    // any kept credentials as they were.
    try {
        withContext(Dispatchers.IO) {
            // The login is trimmed and the password is not, both here and when kept below.
            app.api.loginNew(host.value, group.value.toInt(), login.value.trim(), password.value)
        }
        app.prefs.rememberLogin = rememberIt.value
        if (rememberIt.value) {
            // The kept name comes from `prefs.fullName`, which is read after `loginNew` has
            // returned.
            app.prefs.keep(
                group.value.toInt(),
                login.value.trim(),
                password.value, app.prefs.fullName, false
            )
        } else {
            app.prefs.forgetKept()
        }
        // Runs after prefs are written, so the next screen sees the new login state.
        onLoggedIn()
    } catch (e: Exception) {
        // Any exception, including a failed `toInt`, ends as text in `error`. A null message is
        // shown as a connection problem.
        error.value = e.message ?: "No connection to the Server"
    } finally {
        // Runs on success too, after `onLoggedIn` has already moved to another screen.
        busy.value = false
    }
}

/**
 * Redeems an invitation code on the IO dispatcher and reports the result the same way
 * `performLogin` does. The code is trimmed but keeps any separators, and prefs are not touched
 * here. `busy` is always reset in `finally`.
 */
suspend fun redeemLoginInvite(app: SarApp, onLoggedIn: () -> Unit, host: MutableState<String>, group: MutableState<String>, code: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            app.api.redeemInvite(host.value, group.value.toInt(), code.value.trim())
        }
        onLoggedIn()
    } catch (e: Exception) {
        error.value = e.message ?: "No connection to the Server"
    } finally {
        busy.value = false
    }
}

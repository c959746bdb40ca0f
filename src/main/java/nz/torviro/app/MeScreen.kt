/*
 * Builds the account tab as a single scrolling Compose screen: who is logged in, the Server
 * connection, an offered App update, availability and operation status, sending the position, an
 * own radio callsign, login codes, feedback, and the operation and logout actions. Server calls
 * run on Dispatchers.IO inside coroutines from one remembered scope. A shared busy flag disables
 * the availability, status, callsign and feedback controls while any of those saves is in flight.
 * After each availability or status save, `me` is reloaded from app.api.status(), so the cards
 * show the Server's result rather than what was tapped. A resume counter makes the notification
 * and battery checks run again after the user returns from system settings. The private helpers at
 * the end read or write single Compose state holders, attach the same resume observer, and stop
 * tracking before leaving the operation.
 */
package nz.torviro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Built once with the default locale at class load, so a later locale change does not reach it.
 * SimpleDateFormat is not thread-safe, and here it is only called during composition.
 */
private val hhmmss = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

// Status keys and the labels shown for them.
val STATUSES = listOf(
    "enroute" to "En route",
    "arrived" to "Arrived",
    "available" to "Available",
    "departed" to "Departed",
    "unavailable" to "Unavailable"
)

/**
 * Zero means "never" and shows "-". Any other epoch-millis value shows only the clock time, so a
 * fix from the day before looks the same as one from today.
 */
private fun timeText(ms: Long) = if (ms == 0L) "-" else hhmmss.format(Date(ms))

/**
 * granted is the location permission; without it the position switch is disabled. All screen state
 * is held in remember, so it is lost when the screen leaves composition and rebuilt from prefs and
 * the Server when it is shown again.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MeScreen(app: SarApp, granted: Boolean, onChangeOps: () -> Unit, onLogout: () -> Unit) {
    // Used for starting settings activities, Tracking.update and reading system services; it is
    // captured by the click lambdas below.
    val context = LocalContext.current

    // Counts resumes, so the notification and battery checks below are read again
    // when the user comes back from the settings screens.
    var resumed by remember { mutableIntStateOf(0) }
    // The effect is keyed on the lifecycle, so a new lifecycle owner removes the old observer and
    // adds a fresh one instead of counting twice.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Only ON_RESUME counts. The first resume also bumps the counter, which makes the checks
        // keyed on resumed run a second time right after the first show.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumed++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Tracking's published state: running, lastFix, lastSent, accuracy, message, notStarted and
    // gpsOff are all read below.
    val tracking by Tracking.status.collectAsState()
    // Used as the Server name only while the api connection has no server of its own yet.
    val connectionNow by app.servers.status.collectAsState()

    // Send my position on/off, as kept in the prefs.
    var sending by remember { mutableStateOf(app.prefs.tracking) }
    // Each time tracking starts or stops, the switch is read back from prefs, so it follows
    // prefs.tracking even when that value was changed outside this screen.
    LaunchedEffect(tracking.running) { sending = app.prefs.tracking }

    var me by remember { mutableStateOf<JSONObject?>(null) }   // this person's status from the Server
    var comment by remember { mutableStateOf("") }             // the comment sent with a status
    var statusError by remember { mutableStateOf("") }         // why loading or saving the status failed
    var busy by remember { mutableStateOf(false) }             // a save is in flight
    var update by remember { mutableStateOf<JSONObject?>(null) }   // a newer App, when there is one

    // Text of the feedback box, capped at 2000 characters on input and cleared only after a
    // successful send.
    var logNote by remember { mutableStateOf("") }
    // The outcome of the last feedback send, either the thanks line or the error text.
    var logResult by remember { mutableStateOf("") }
    var statusReload by remember { mutableIntStateOf(0) }   // bumped to load the status again
    // Coroutines launched from this scope are cancelled when MeScreen leaves composition. Their
    // finally blocks still run, but the state they reset belongs to the screen that is gone.
    val scope = rememberCoroutineScope()
    // Runs on first show and again each time statusReload is bumped. On success the comment field
    // is overwritten with the saved comment, so unsent typing is lost on refresh. On failure me
    // keeps its last value and only statusError changes.
    LaunchedEffect(statusReload) {
        try {
            // The status is read off the main thread; any exception from the call lands in the
            // catch below and becomes statusError.
            val j = withContext(Dispatchers.IO) { app.api.status() }
            // optString returns an empty string when the Server sends no comment, so the field is
            // cleared rather than left with old text.
            me = j; comment = j.optString("comment"); statusError = ""
        } catch (e: Exception) { statusError = e.message ?: "No connection to the Server" }
    }
    // Once per start: is a newer App available? Then this tab offers it first.
    LaunchedEffect(Unit) {
        try {
            // Any failure here is swallowed, so with no connection the update card simply does not
            // appear.
            val v = withContext(Dispatchers.IO) { app.api.version() }
            // Only a latestCode above 1 sets update. A reply without latestCode reads as 0 and
            // offers nothing.
            if (v.optInt("latestCode") > 1) update = v
        } catch (_: Exception) { }
    }

    // The whole tab scrolls as one column, with 10 dp between cards.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Who is logged in + operation status.
        Text(app.prefs.fullName, style = MaterialTheme.typography.titleLarge)
        Text("Callsign ${app.prefs.callsign}, Group ${app.prefs.group}")
        // An explicitly chosen operation wins. Otherwise opsLeft tells apart having left an
        // operation from following the Server's active one.
        Text("Operation: " + when {
            app.prefs.ops.isNotEmpty() -> app.prefs.ops
            app.prefs.opsLeft -> "none (you left it: personal messages still come)"
            else -> "(the Server's active one)"
        })

        // Connection status: which Server the App is talking to and how the last try went.
        val conn by app.api.connection.collectAsState()
        // Empty until the first try. It is only shown in the failure branch, which needs time > 0,
        // so there it always has a value.
        val connTime = if (conn.time > 0) hhmmss.format(Date(conn.time)) else ""
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                // "Connected To" appears only after at least one attempt, and only when the last
                // one succeeded.
                if (conn.time > 0 && conn.ok) Text("Connected To")
                // The server recorded by the last attempt takes precedence over the servers'
                // status text.
                Text(if (conn.server.isNotEmpty()) conn.server else connectionNow,
                    fontWeight = FontWeight.Bold)
                // The when has no else, so a successful connection adds no extra line under the
                // server name.
                when {
                    conn.time == 0L -> Text("Not in touch yet",
                        style = MaterialTheme.typography.bodySmall)
                    !conn.ok -> Text("No connection at $connTime: ${conn.error}",
                        style = MaterialTheme.typography.bodySmall, color = SarRed)
                }
            }
        }

        // A newer App was found: offer the download.
        update?.let { v ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // latestName comes from the same version reply; if it is missing, the line
                    // ends with an empty name.
                    Text("A newer TorviRo App is available: ${v.optString("latestName")}",
                        fontWeight = FontWeight.Bold, color = SarRed)
                    Button(onClick = {
                        try {
                            // The url from the version reply is opened with ACTION_VIEW. If it is
                            // empty or no app can open it, the exception is swallowed and the tap
                            // does nothing.
                            context.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(v.optString("url"))))
                        } catch (_: Exception) { }
                    }) { Text("Download the new App") }
                }
            }
        }

        // Availability for call-out, for a login linked to a person.
        val myInfo = me
        // Only a login linked to a person gets this card; `me` is null until the first status load
        // succeeds.
        if (myInfo != null && myInfo.optBoolean("person")) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("My availability", fontWeight = FontWeight.Bold)
                    Text("Can you be called out? This stays until you change it. After an Operation you are back to it.",
                        style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chip's value says whether it means "available". With availability
                        // "available", only the true chip is selected. Any other non-empty value,
                        // for example "unavailable", selects only the false chip. An empty value
                        // selects neither.
                        listOf(true to "Available", false to "Not available").forEach { (value, label) ->
                            FilterChip(selected = myInfo.optString("availability").isNotEmpty() &&
                                (myInfo.optString("availability") == "available") == value,
                                onClick = {
                                    busy = true; statusError = ""
                                    scope.launch {
                                        try {
                                            val r = withContext(Dispatchers.IO) {
                                                // The chosen value is sent as it stands; tapping the
                                                // already selected chip sends it again.
                                                app.api.setAvailability(value)
                                            }
                                            // A reply without ok counts as a failure, but the
                                            // status is still reloaded so the chips show what the
                                            // Server kept.
                                            if (!r.optBoolean("ok"))
                                                statusError = r.optString("error", "Save failed")
                                            // Reloading replaces `me` but not the comment field,
                                            // so text typed in the status card survives an
                                            // availability change.
                                            me = withContext(Dispatchers.IO) { app.api.status() }
                                        } catch (e: Exception) {
                                            // A failure on the reload after a good save also lands
                                            // here, so the error can show even though the save
                                            // went through.
                                            statusError = e.message ?: "No connection to the Server"
                                        } finally { busy = false }
                                    }
                                }, label = { Text(label) }, enabled = !busy,
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = if (value) SarGreen else SarRed,
                                    selectedLabelColor = Color.White))
                        }
                    }
                    // The status card below, which shows statusError, is hidden with no Operation.
                    if (app.prefs.ops.isEmpty() && statusError.isNotEmpty()) Text(statusError, color = SarRed)
                }
            }
        }

        // The status card is hidden only for a person with no chosen operation. Example: ops empty
        // and me.person true gives the availability card alone; ops set gives both; me still null
        // gives the status card so its loading text can show.
        if (app.prefs.ops.isNotEmpty() || myInfo == null || !myInfo.optBoolean("person")) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("My Operation Status", fontWeight = FontWeight.Bold)
                val myStatus = me
                when {
                    // While `me` is null, this shows the load error if there is one, otherwise
                    // "..." as a loading marker.
                    myStatus == null -> Text(if (statusError.isNotEmpty()) statusError else "...")
                    !myStatus.optBoolean("person") -> Text(
                        "Your login is not linked to a person in TorviRo's Personnel: ask your TorviRo administrator.")
                    else -> {
                        // Team membership replaces the status text with the team name, and then
                        // canSet decides whether any controls follow.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Unavailable always shows red.
                            Box(Modifier.size(14.dp).background(
                                if (myStatus.optString("status") == "unavailable") SarRed
                                else cssColor(myStatus.optString("color")), CircleShape))
                            // A non-empty team wins over the status text, for example "In Team 3"
                            // instead of the label of the current status.
                            Text("  " + if (myStatus.optString("team").isNotEmpty())
                                "In Team ${myStatus.optString("team")}" else myStatus.optString("text"))
                        }
                        // When the Server says the status cannot be set here, only the hint shows:
                        // no comment field and no chips.
                        if (!myStatus.optBoolean("canSet"))
                            Text("In a Team: your status is changed in Team Setup.",
                                style = MaterialTheme.typography.bodySmall)
                        else {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // The cap applies on input, so pasting 300 characters keeps the
                                // first 200.
                                OutlinedTextField(value = comment, onValueChange = { comment = it.take(200) },
                                    modifier = Modifier.weight(1f), label = { Text("Comment") },
                                    singleLine = true)
                                // Send only the comment, with the current status.
                                Button(onClick = {
                                    busy = true; statusError = ""
                                    scope.launch {
                                        try {
                                            val r = withContext(Dispatchers.IO) {
                                                // The current status key is sent again with the new
                                                // comment, so only the comment changes.
                                                app.api.setStatus(myStatus.optString("status"), comment.trim())
                                            }
                                            // Same handling as the availability save: the error is
                                            // kept and the status is reloaded, so a refused save
                                            // shows the old values again.
                                            if (!r.optBoolean("ok"))
                                                statusError = r.optString("error", "Save failed")
                                            // The reload's saved comment is what the Send button
                                            // compares against next, which disables Send again
                                            // after a successful save.
                                            me = withContext(Dispatchers.IO) { app.api.status() }
                                        } catch (e: Exception) {
                                            statusError = e.message ?: "No connection to the Server"
                                        } finally { busy = false }
                                    }
                                }, enabled = !busy && myStatus.optString("status").isNotEmpty() &&
                                    comment.trim() != myStatus.optString("comment")) { Text("Send") }
                            }
                            Text("Tap your status below (it sends the comment too), or Send to change only the comment.",
                                style = MaterialTheme.typography.bodySmall)
                            // FlowRow wraps the five status chips onto further lines on narrow
                            // screens.
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                STATUSES.forEach { (key, label) ->
                                    FilterChip(selected = myStatus.optString("status") == key, onClick = {
                                        busy = true; statusError = ""
                                        scope.launch {
                                            try {
                                                val r = withContext(Dispatchers.IO) {
                                                    // A status tap always sends the trimmed comment
                                                    // field with it, so an edited comment is saved
                                                    // together with the new status.
                                                    app.api.setStatus(key, comment.trim())
                                                }
                                                if (!r.optBoolean("ok"))
                                                    statusError = r.optString("error", "Save failed")
                                                me = withContext(Dispatchers.IO) { app.api.status() }
                                            } catch (e: Exception) {
                                                statusError = e.message ?: "No connection to the Server"
                                            } finally { busy = false }
                                        }
                                    }, label = { Text(label) }, enabled = !busy)
                                }
                            }
                        }
                        // Errors from any of the three saves, or from the status load, show here
                        // once `me` is loaded.
                        if (statusError.isNotEmpty()) Text(statusError, color = SarRed)
                    }
                }
            }
        }

        // Send my position, with warnings about what can stop it.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Send my position", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The switch writes prefs first and then asks Tracking to act on them.
                    // trackingSince holds the time it was switched on, or 0 when off.
                    Switch(checked = sending, onCheckedChange = { wanted ->
                        sending = wanted
                        app.prefs.tracking = wanted
                        app.prefs.trackingSince = if (wanted) System.currentTimeMillis() else 0L
                        Tracking.update(context)
                    }, enabled = granted)
                }
                // Without the permission the switch is disabled but still shows the saved state.
                if (!granted) Text("The App needs the location permission.", color = SarRed)
                // Re-read only when resumed changes, so turning notifications on in settings is
                // noticed on return without polling.
                val notificationsOn = remember(resumed) {
                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                }
                if (!notificationsOn) {
                    Text("Notifications are off for TorviRo: no icon shows while the position is sent, and no message or Task alerts.",
                        color = SarRed)
                    OutlinedButton(onClick = {
                        try {
                            // Opens this app's own notification page; where that screen does not
                            // exist, the exception is swallowed and nothing opens.
                            context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
                        } catch (_: Exception) { }
                    }) { Text("Allow notifications") }
                }
                // Accuracy shows only when positive and is cut to whole metres, for example 12.7
                // becomes "(12 m)".
                Text("Last GPS position: " + timeText(tracking.lastFix) +
                    if (tracking.accuracy > 0f) "  (${tracking.accuracy.toInt()} m)" else "")
                Text("Last sent: " + timeText(tracking.lastSent))
                // Tracking's own message is shown whether or not the switch is on.
                if (tracking.message.isNotEmpty()) Text(tracking.message, color = SarRed)
                // Switched on, but the tracking could not start: say why.
                if (sending && tracking.notStarted.isNotEmpty())
                    Text(tracking.notStarted, color = SarRed)
                // The button appears only when Tracking reports GPS off, and it opens the system
                // location settings.
                if (tracking.gpsOff) OutlinedButton(onClick = {
                    try { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                    catch (_: Exception) { }
                }) { Text("Turn on GPS") }
                // Without the battery-optimisation exemption the phone may stop the tracking
                // with the screen off: ask for it directly, else open the general list.
                val pm = context.getSystemService(PowerManager::class.java)
                // Like the notification check, this runs again after each resume, so granting the
                // exemption removes the warning on return.
                val ignoringBattery = remember(resumed) {
                    pm.isIgnoringBatteryOptimizations(context.packageName)
                }
                if (!ignoringBattery) {
                    Text("The phone may stop the tracking when the screen is off.", color = SarRed)
                    OutlinedButton(onClick = {
                        try {
                            // Asks for the exemption for this package directly. If no screen
                            // handles that request, the general list is opened instead, if any.
                            context.startActivity(Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + context.packageName)))
                        } catch (_: Exception) {
                            try {
                                // The fallback opens the general list where the user must find the
                                // app; if that also fails, nothing opens.
                                context.startActivity(Intent(
                                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                            } catch (_: Exception) {}
                        }
                    }) { Text("Allow tracking with the screen off") }
                }
            }
        }

        // Own radio amateur callsign (with optional SSID) instead of the made one.
        var callNow by remember { mutableStateOf(app.prefs.callsign) }
        // The switch starts on when prefs already hold an own callsign.
        var hamOn by remember { mutableStateOf(app.prefs.hamCallsign.isNotEmpty()) }
        // The saved value is split at its first '-': "AB1CD-7" gives base "AB1CD" and SSID "7".
        // Without a '-', the base is the whole value and the SSID is empty.
        var hamBase by remember { mutableStateOf(app.prefs.hamCallsign.substringBefore('-')) }
        var hamSsid by remember { mutableStateOf(app.prefs.hamCallsign.substringAfter('-', "")) }
        var hamNote by remember { mutableStateOf("") }   // result of the last callsign change
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("I am a licensed radio amateur", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // Switching on only reveals the fields; nothing is sent until "Use" is tapped.
                    // Switching off with nothing saved changes only local state.
                    Switch(checked = hamOn, onCheckedChange = { on ->
                        hamOn = on
                        hamNote = ""
                        // Switching off while an own callsign is set: drop it on the Server.
                        if (!on && app.prefs.hamCallsign.isNotEmpty()) {
                            // Clearing is sent as an empty callsign; if that fails, the switch
                            // flips back on so it matches what is still saved.
                            busy = true
                            scope.launch {
                                try {
                                    val r = withContext(Dispatchers.IO) { app.api.setHamCallsign("") }
                                    if (r.optBoolean("ok")) {
                                        app.prefs.hamCallsign = ""
                                        // The Server's reply names the callsign now in use; the
                                        // made callsign from prefs is the fallback.
                                        callNow = r.optString("callsign", app.prefs.callsign)
                                    } else {
                                        hamNote = r.optString("error", "Save failed")
                                        hamOn = true
                                    }
                                } catch (e: Exception) {
                                    hamNote = e.message ?: "No connection to the Server"
                                    hamOn = true
                                } finally { busy = false }
                            }
                        }
                    }, enabled = !busy)
                }
                // callNow is read from prefs once and afterwards changes only through the callsign
                // saves on this card.
                Text("Your callsign now: $callNow", style = MaterialTheme.typography.bodySmall)
                if (hamOn) {
                    Text("Your own callsign and SSID are used instead of the one TorviRo made for you.",
                        style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Input is uppercased and cut to letters and digits, at most 6: typing
                        // "ab-1cd9x" gives "AB1CD9".
                        OutlinedTextField(value = hamBase, onValueChange = { v ->
                            hamBase = v.uppercase(Locale.ROOT)
                                .filter { it in 'A'..'Z' || it in '0'..'9' }.take(6)
                        }, modifier = Modifier.weight(2f), label = { Text("Callsign") }, singleLine = true)
                        // Only digits are kept, at most two, so the SSID can be anything from 0 to
                        // 99.
                        OutlinedTextField(value = hamSsid, onValueChange = { v ->
                            hamSsid = v.filter { it.isDigit() }.take(2)
                        }, modifier = Modifier.weight(1f), label = { Text("SSID") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true)
                    }
                    // An empty or unparsable SSID counts as 0.
                    val ssid = hamSsid.toIntOrNull() ?: 0
                    // SSID 0 adds no suffix: "AB1CD" with "0" or "" gives "AB1CD", and with "7"
                    // gives "AB1CD-7".
                    val full = if (ssid in 1..15) "$hamBase-$ssid" else hamBase
                    Button(onClick = {
                        busy = true
                        hamNote = ""
                        scope.launch {
                            try {
                                val r = withContext(Dispatchers.IO) { app.api.setHamCallsign(full) }
                                if (r.optBoolean("ok")) {
                                    // Prefs change only after the Server accepts, so a failed save
                                    // leaves the old callsign in place.
                                    app.prefs.hamCallsign = full
                                    callNow = r.optString("callsign", full)
                                } else hamNote = r.optString("error", "Save failed")
                            } catch (e: Exception) {
                                hamNote = e.message ?: "No connection to the Server"
                            } finally { busy = false }
                        }
                    }, enabled = !busy && hamBase.length >= 3 &&
                        (hamSsid.isEmpty() || ssid in 0..15) && full != app.prefs.hamCallsign) {
                        Text("Use $full")
                    }
                }
                if (hamNote.isNotEmpty()) Text(hamNote, style = MaterialTheme.typography.bodySmall)
            }
        }

        // The login codes card is added only when the level falls outside 0..19, for example 20 or
        // -1.
        if (app.prefs.level !in 0..19) LoginCodesCard(app, true)

        // App feedback.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("A problem with the App?", fontWeight = FontWeight.Bold)
                // Input is capped at 2000 characters.
                OutlinedTextField(value = logNote, onValueChange = { logNote = it.take(2000) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("What does not work?") })
                OutlinedButton(enabled = !busy, onClick = {
                    busy = true; logResult = ""
                    scope.launch {
                        try {
                            val r = withContext(Dispatchers.IO) { app.api.appFeedback(logNote) }
                            // A reply without ok counts as sent: the note is cleared and the
                            // thanks shown. Only an explicit ok false reports an error.
                            if (r.optBoolean("ok", true)) { logNote = ""; logResult = "Sent: thank you." }
                            else logResult = r.optString("error", "Send failed")
                        } catch (e: Exception) { logResult = e.message ?: "No connection to the Server" }
                        finally { busy = false }
                    }
                }) { Text("Send") }
                if (logResult.isNotEmpty()) Text(logResult)
            }
        }

        Spacer(Modifier.height(8.dp))
        // Bumping the key re-runs the status load above, which also overwrites any unsent comment.
        OutlinedButton(onClick = { statusReload++ }, modifier = Modifier.fillMaxWidth()) {
            Text("Refresh operation info")
        }
        OutlinedButton(onClick = onChangeOps, modifier = Modifier.fillMaxWidth()) {
            // Control passes to the caller; this screen does nothing else here.
            Text("Change operation (type the code again)")
        }
        var showLogoutDialog by remember { mutableStateOf(false) }
        var showLeaveDialog by remember { mutableStateOf(false) }
        var leaveError by remember { mutableStateOf("") }
        // Leaves the chosen Operation on the Server, then loads the status again.
        val leaveOps = remember<() -> Unit>(app, context, scope) {
            {
                // The old error is cleared before each try, so only the latest failure shows.
                leaveError = ""
                // This does not set busy, so the other buttons stay enabled while leaving.
                scope.launch {
                    try {
                        // The Server call comes first; if it throws, tracking and the status are
                        // left as they were and only leaveError is set.
                        withContext(Dispatchers.IO) { app.api.leaveOps() }
                        // The switch is re-read from prefs after leaving, and Tracking is told to
                        // act on whatever prefs now hold.
                        sending = app.prefs.tracking
                        Tracking.update(context)
                        // Reloading the status lets the cards follow the change; with ops now
                        // empty, a person sees only the availability card.
                        statusReload++
                    } catch (e: Exception) {
                        leaveError = e.message ?: "No connection to the Server"
                    }
                }
            }
        }
        // Leaving is offered only while an Operation is chosen.
        if (app.prefs.ops.isNotEmpty()) OutlinedButton(
            onClick = { showLeaveDialog = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Leave operation (personal messages still come)") }
        // Confirming closes the dialog before starting leaveOps, so a failure shows as leaveError
        // under the Log out button.
        if (showLeaveDialog) AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            title = { Text("Leave Operation ${app.prefs.ops}?") },
            text = { Text("Messages sent to you personally still arrive.") },
            confirmButton = { TextButton(onClick = { showLeaveDialog = false; leaveOps() }) { Text("Leave") } },
            dismissButton = { TextButton(onClick = { showLeaveDialog = false }) { Text("Cancel") } }
        )
        OutlinedButton(onClick = { showLogoutDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Log out")
        }
        // Leave errors show here, whether leaving started from the leave dialog or from the logout
        // dialog.
        if (leaveError.isNotEmpty()) Text(leaveError, color = SarRed)
        // Logging out explains what stops, and offers leaving the Operation or stopping
        // only the position instead.
        if (showLogoutDialog) {
            // Read once per composition of the dialog; it decides both the explanation text and
            // the "Leave the Operation" button.
            val inOp = app.prefs.ops.isNotEmpty()
            AlertDialog(onDismissRequest = { showLogoutDialog = false },
                title = { Text("Log out on this phone?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("You can no longer be called out: this phone no longer gets 'Call Out' messages from your organisation.",
                            fontWeight = FontWeight.Bold)
                        Text("When you log out, this phone no longer receives messages, Tasks or requests from your organisation, and your position is no longer sent. Are you sure?")
                        // Shown only when a kept login exists and matches the current login,
                        // ignoring case.
                        if (app.prefs.hasKept && app.prefs.keptLogin.equals(app.prefs.login, true))
                            Text("Your login stays on this phone: \"Log in again\" on the login screen, no password needed.")
                        if (inOp) Text("\"Leave the Operation\": only this phone leaves Operation ${app.prefs.ops}: it stops sending your position and no longer gets its Tasks, Log and Group messages. Your place in the Operation and your Team do not change. Messages sent to you personally still arrive (for example your team asking whether you are available). Useful when several phones of one Team are on. Change Operation joins it again.")
                        if (sending) Text("\"Stop my position only\": you stay in the Operation and keep receiving everything; only your position reports stop.")
                    }
                },
                confirmButton = { Column(horizontalAlignment = Alignment.End) {
                    // The Server logout is tried first while prefs still hold the login. Its
                    // failure is ignored, prefs are cleared anyway, and onLogout runs on the main
                    // thread once both are done.
                    TextButton(onClick = {
                        showLogoutDialog = false
                        scope.launch {
                            withContext(Dispatchers.IO) {
                                try { app.api.logout() } catch (_: Exception) { }
                                app.prefs.logout()
                            }
                            onLogout()
                        }
                    }) { Text("Log out") }
                    // This offers the same leave as the leave dialog, without a second
                    // confirmation.
                    if (inOp) TextButton(onClick = {
                        showLogoutDialog = false
                        leaveOps()
                    }) { Text("Leave the Operation") }
                    // These are the same writes as turning the switch off: the tracking flag,
                    // trackingSince set to 0, then Tracking.update.
                    if (sending) TextButton(onClick = {
                        showLogoutDialog = false
                        sending = false
                        app.prefs.tracking = false
                        app.prefs.trackingSince = 0L
                        Tracking.update(context)
                    }) { Text("Stop my position only") }
                    TextButton(onClick = { showLogoutDialog = false }) { Text("Cancel") }
                } }
            )
        }
        Text("TorviRo App 2.0.0", style = MaterialTheme.typography.bodySmall)
        Text("Map symbols: aprs.fi APRS symbol set by Jordan Sample, N0CALL (aprs-symbols.example)",
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Reading intValue inside composition subscribes the caller to later bumps of the counter.
 */
private fun readResumeCount2(state: MutableIntState): Int {
    return state.intValue
}

// Bumps the resume counter every time the lifecycle resumes, until disposed.
private fun observeResumeCount(lifecycle: Lifecycle, state: MutableIntState, scope: DisposableEffectScope): DisposableEffectResult {
    // Adds 1 on each ON_RESUME by reading and then writing intValue.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            state.intValue = state.intValue + 1
        }
    }
    // The observer stays attached until the returned result is disposed, so this must be called
    // from inside a DisposableEffect block.
    lifecycle.addObserver(observer)
    return scope.onDispose { lifecycle.removeObserver(observer) }
}

/**
 * Returns the flag's current value; a read during composition makes the caller recompose when it
 * changes.
 */
private fun readFlag3(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing a different value schedules a recomposition of every reader of this state.
 */
private fun setFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the held JSON object, which may be null before anything was loaded.
 */
private fun readJson4(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

/**
 * Replaces the held object; null is allowed and clears it.
 */
private fun writeJson4(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

/**
 * Reads the text holder as it stands, including an empty string.
 */
private fun readText5(state: MutableState<String>): String {
    return state.value
}

/**
 * Stores the text as given, without trimming or length limits.
 */
private fun writeText5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText6(state: MutableState<String>): String {
    return state.value
}

/**
 * Only a value different from the current one triggers readers to recompose.
 */
private fun writeText6(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readJson5(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

/**
 * The whole object is replaced; no fields are merged.
 */
private fun writeJson5(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun readText13(state: MutableState<String>): String {
    return state.value
}

private fun writeText13(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText14(state: MutableState<String>): String {
    return state.value
}

private fun writeText14(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reads the Int holder without boxing.
 */
private fun readCount7(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Sets the counter to an absolute value rather than adding to it.
 */
private fun writeCount7(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Returns the latest Connection published to this state.
 */
private fun readConnection7(state: State<Connection>): Connection {
    return state.value
}

private fun readText7(state: MutableState<String>): String {
    return state.value
}

private fun writeText7(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag7Internal(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag7Internal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText9(state: MutableState<String>): String {
    return state.value
}

private fun writeText9(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText10(state: MutableState<String>): String {
    return state.value
}

private fun writeText10(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText11(state: MutableState<String>): String {
    return state.value
}

private fun writeText11(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText12(state: MutableState<String>): String {
    return state.value
}

private fun writeText12(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Stops tracking locally before the leave request even starts, so the position stops being sent
 * even if leaving fails. The text holder is cleared, the flag set to false, and prefs and Tracking
 * updated, in that order.
 */
private fun resetTrackingAndLeave(app: SarApp, context: Context, scope: CoroutineScope, text: MutableState<String>, flag: MutableState<Boolean>, count: MutableIntState) {
    writeText12(text, "")
    setFlag3(flag, false)
    app.prefs.tracking = false
    app.prefs.trackingSince = 0L
    Tracking.update(context)
    // Runs in the given scope, so it is cancelled together with it. The counter and text holders
    // are handed to leaveOpsAndReload.
    scope.launch { leaveOpsAndReload(app, count, text) }
}

/**
 * Sets the resume counter directly; readers keyed on it see the new value as a change.
 */
private fun setResumeCount2(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Returns the latest TrackingState published to this state.
 */
private fun readTrackingState(state: State<TrackingState>): TrackingState {
    return state.value
}

/**
 * Read-only holder: it can be read but not written from here.
 */
private fun readText2(state: State<String>): String {
    return state.value
}

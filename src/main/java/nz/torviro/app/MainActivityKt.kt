package nz.torviro.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    LaunchedEffect(wantedTab) {
        // A value of -1 means no request. Resetting it lets the same tab be asked for again later,
        // because the key changes back to -1 and then to the new value. Any open clue screen is
        // closed so the tab can be seen.
        if (wantedTab >= 0) { setTab(wantedTab); showClue = false; MainActivity.requestedTab.value = -1 }
    }
    // Ask once for location and, on Android 13 and later, for notifications.
    var locationGranted by remember {
        // This is read once, on first composition. After that it changes only through the
        // permission result below.
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
        )
    }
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
        // Notifications are asked for only as part of this request, so they are not asked for when
        // fine location is already granted.
        if (!locationGranted) permissions.launch(needed.toTypedArray())
        // This runs right after the request is launched, without waiting for the answer. The
        // result callback calls it again once the answer comes.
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
    var posHere by remember { mutableStateOf(0) }
    var posOther by remember { mutableStateOf(0) }
    // Run once on opening, off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { Outbox.refresh(app) }
    }
    // Positions kept on the phone, for this Operation and for others, counted every 20 seconds.
    LaunchedEffect(Unit) {
        // The loop ends only when this screen leaves composition, which cancels the effect at the
        // delay.
        while (true) {
            // Both counts are read in one block so the two numbers update together.
            val counts = withContext(Dispatchers.IO) { Gps.countFor(app) to Gps.countFor(app, other = true) }
            posHere = counts.first
            posOther = counts.second
            delay(20_000)
        }
    }
    val status by Tracking.status.collectAsState()
    if (status.askContinue) {
        // onDismissRequest does nothing, so back and outside taps leave the dialog open. Only the
        // two buttons answer it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { Tracking.keepSending(app) }) { Text(stringResource(R.string.still_searching)) } },
            dismissButton = { TextButton(onClick = { Tracking.stopSending(app) }) { Text(stringResource(R.string.stop_sending)) } },
            title = { Text(stringResource(R.string.stopped_title)) },
            text = { Text(stringResource(R.string.stopped_body)) },
        )
    }
    // The dialog above is still shown over the clue screen. Returning here skips the tabs and
    // notices completely.
    if (showClue) {
        // Back closes the clue screen instead of leaving the app.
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
                // The tab indices must match the branches of the when below.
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
                // Only one of these four notices shows at a time. The order is: different
                // identity, then missing, then no Operation chosen, then plain waiting. The closed
                // notice above is independent of them.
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
                Text(
                    "$outboxWaiting change(s) waiting: no Operation is chosen. Tap here to choose one: they are sent then.",
                    Modifier.fillMaxWidth().background(Color(0xFFFFF3CD)).clickable { onChangeOps() }.padding(8.dp),
                )
            } else if (outboxWaiting > 0) {
                Text("$outboxWaiting change(s) waiting for a connection: sent by themselves",
                    Modifier.fillMaxWidth().background(Color(0xFFFFF3CD)).padding(8.dp))
            }
            // This notice shows whenever anything is held for another Operation, alongside any
            // notice above.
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
                Text(outboxProblem + "  (tap to close)",
                    Modifier.fillMaxWidth().background(Color(0xFFF8D7DA)).clickable { Outbox.clearProblem() }
                        .padding(8.dp))
            }
            // The weight gives the tab content the height left after the notices.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Any tab value outside 0 to 3 shows the You screen.
                when (tab) {
                    0 -> MapScreen(app, locationGranted, onOpenClues = { showClue = true })
                    1 -> LogScreen(app)
                    2 -> MessagesScreen(app)
                    // The Tasks screen can switch to the Map tab through this callback.
                    3 -> TasksScreen(app, onOpenMap = { setTab(0) })
                    else -> MeScreen(app, locationGranted, onChangeOps = onChangeOps, onLogout = onLogout)
                }
            }
        }
    }
}

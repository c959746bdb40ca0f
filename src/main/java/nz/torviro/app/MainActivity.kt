package nz.torviro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Red and green accent colours. */
val SarRed = Color(0xFFC62828)
val SarGreen = Color(0xFF2E7D32)

/** The TorviRo servers, each with a note shown beside its host name. */
val TORVIRO_SERVERS = listOf(
    "dtb-nz.torviro.nz" to "New Zealand only",
    "dtb-eu.torviro.net" to "",
)

@Composable
fun AppScreens(app: SarApp) {
    var screen by remember { mutableStateOf(if (app.prefs.loggedIn) Screen.Home else Screen.Login) }
    var showOps by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(0) }

    // Checked here, above every screen, so a reported change of the server certificate's
    // fingerprint interrupts whichever screen is showing. Skipped if the user already
    // answered "not now" to this fingerprint.
    val pending by CertWatch.changed.collectAsState()
    val notNow by CertWatch.notNow.collectAsState()
    pending?.let { change ->
        if (change.newFp != notNow) CertChangedDialog(app, change)
    }

    when (screen) {
        // A fresh login resets the tab to the first one and opens Ops with showOps false.
        Screen.Login -> LoginScreen(app) { showOps = false; tab = 0; screen = Screen.Ops }
        Screen.Ops -> OpsScreen(app, showOps) { screen = Screen.Home }
        Screen.Home -> HomeScreen(
            app = app,
            tab = tab,
            setTab = { tab = it },
            onOps = { showOps = true; screen = Screen.Ops },
            onLogout = { Tracking.shutDown(app); screen = Screen.Login },
        )
    }
}

private fun fingerprintText(fp: String): String {
    val hex = fp.uppercase()
    val chunks = hex.chunked(4)
    // Upper-cases the fingerprint and groups it in fours: eight groups on the first line, the rest
    // on the second. A 64-character fingerprint gives two lines of eight groups.
    return chunks.take(8).joinToString(" ") + "\n" + chunks.drop(8).joinToString(" ")
}

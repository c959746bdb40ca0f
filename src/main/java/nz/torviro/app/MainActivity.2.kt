package nz.torviro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Asks the user to trust a server's new certificate or to postpone the decision.
// Dismissing or choosing "not now" remembers the new fingerprint so the dialog is not shown again for it.
@Composable
private fun CertChangedDialog(app: SarApp, c: CertChange) {
    // Remembered with this composable, so the scope is tied to the dialog being shown; trust runs
    // on Dispatchers.IO to keep it off the main thread.
    val scope = rememberCoroutineScope()
    // Trusting does not set notNow, so the dialog stays up until whatever shows it stops doing so.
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
                // The column scrolls because the warning and two fingerprints can be taller than
                // the dialog on small screens.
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
                // Monospace lines up the old and new fingerprints character by character for
                // comparison.
                Text(fingerprintText(c.oldFp), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(6.dp))
                Text("The new one:", fontSize = 13.sp)
                Text(fingerprintText(c.newFp), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        },
    )
}

/*
 * Lets a field user send a clue (name, info text, optional photo) placed at the phone's current
 * position, by submitting it through Outbox. A camera shot is written to a fixed cache file behind
 * a FileProvider, or a picture is picked from the gallery; either way loadPhoto turns it into a
 * full JPEG, a small JPEG and a preview bitmap off the main thread. The position comes from two
 * sources: Tracking.lastLocation, polled every 3 s, and this screen's own GPS listener at 1 s. The
 * GPS fix wins while it is under 2 minutes old. A position that is not precise must be confirmed
 * in a dialog before send runs, and once done is set the form gives way to the result text and a
 * Close button.
 */
package nz.torviro.app

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

// Send a Clue from the field: type a small text, optionally attach a photo, and drop it
// on the map where this phone is right now - no typing of coordinates. The position shown
// is the one that will be used, kept fresh while this screen is open.
@Composable
fun ClueScreen(app: SarApp, onClose: () -> Unit) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var info by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<Photo?>(null) }
    // Starts as whatever Tracking already knows, possibly null, and is only ever replaced by a
    // newer non-null position from the polling loop.
    var lastLoc by remember { mutableStateOf(Tracking.lastLocation(context)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Once this is non-empty the Column returns early after showing it, so the form never comes
    // back on this screen.
    var done by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Photo path: camera writes a temporary file behind our own FileProvider.
    val shotFile = remember { File(File(context.cacheDir, "photos").apply { mkdirs() }, "clue.jpg") }
    val shotUri = remember {
        FileProvider.getUriForFile(context, context.packageName + ".files", shotFile)
    }

    // Load the photo off the main thread; an unreadable one shows an error.
    fun use(uri: Uri) {
        // The error is cleared first; on failure the previous photo stays in place, because photo
        // is only assigned when a new one loaded.
        scope.launch {
            error = ""
            val loaded = withContext(Dispatchers.Default) {
                try {
                    loadPhoto(context, uri)
                } catch (e: Exception) {
                    app.log.e("Photo", e)
                    null
                }
            }
            if (loaded == null) error = "The photo could not be read." else photo = loaded
        }
    }

    // Send the clue through the Outbox at the given position, with the optional photo.
    fun send(at: Location) {
        // busy is set before the coroutine starts, so both the Send and Cancel buttons are
        // disabled on the next recomposition and a second tap cannot submit twice.
        busy = true
        error = ""
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // An empty name gets the word for Clue as its title, while clueBody still
                    // receives the trimmed, possibly empty name; a location without altitude sends
                    // 0.0.
                    Outbox.submit(
                        app, Words.w("Clue"), name.trim().ifEmpty { Words.w("Clue") }, "/api/clue",
                        app.api.clueBody(
                            name.trim(),
                            info.trim(),
                            at.latitude,
                            at.longitude,
                            if (at.hasAltitude()) at.altitude else 0.0,
                            photo?.jpg,
                            photo?.mini
                        )
                    )
                }
                val detail = result.answer
                // A queued submission or one with no answer shows the kept-in-Outbox text;
                // otherwise optString yields "" for a missing warning, so nothing extra is
                // appended.
                done = if (result.queued || detail == null) {
                    Words.w(Outbox.keptText("The Clue (with its position and photo)", result.noOps))
                } else {
                    val warning = detail.optString("warning")
                    Words.w("Clue") + " \"" + detail.optString("name") + "\" is on the map." +
                        (if (warning.isNotEmpty()) "\n" + warning else "")
                }
                // Runs only after a successful submit, and also when the photo came from the
                // picker; on an exception the cached shot stays.
                shotFile.delete()
            } catch (e: Exception) {
                // The exception's own message is shown when it has one.
                error = e.message ?: "No connection to the Server"
            } finally {
                // Runs on success and failure alike, so the buttons never stay disabled.
                busy = false
            }
        }
    }

    // The camera app writes into shotUri; ok is true only when it saved a picture there.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) use(shotUri)
    }
    val pickPicture = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) use(uri)
    }
    // Keep the live preview fresh: the position of this phone RIGHT NOW, every few seconds.
    LaunchedEffect(Unit) {
        // Cancelled when the screen leaves composition; a null from Tracking leaves the previous
        // position in place.
        while (true) {
            Tracking.lastLocation(context)?.let { lastLoc = it }
            delay(3000)
        }
    }
    // Own GPS listener, updated once a second while this screen is open.
    var gpsFix by remember { mutableStateOf<Location?>(null) }
    // Keyed on Unit, so the permission check happens once on entry: a permission granted later
    // adds no listener until the screen is opened again.
    DisposableEffect(Unit) {
        val lm = context.getSystemService(LocationManager::class.java)
        val listener = LocationListener { loc -> gpsFix = loc }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            // A distance of 0f delivers every fix, on the main looper; if the GPS provider is
            // missing the exception is swallowed and only lastLoc is used.
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, listener, Looper.getMainLooper()) }
            catch (_: Exception) {}
        }
        onDispose { try { lm.removeUpdates(listener) } catch (_: Exception) {} }
    }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // This one-second tick makes the freshness choice, the age text and precise recompute even
    // when no new fix arrives.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }
    // A position that is not precise asks before sending whether to wait for the GPS
    // or send the clue anyway.
    var askSend by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(Words.w("Send Clue"), style = MaterialTheme.typography.headlineSmall)
        if (done.isNotEmpty()) {
            Text(done)
            Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Close") }
            return@Column
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(30) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true
        )
        OutlinedTextField(
            value = info,
            onValueChange = { info = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Info") },
            minLines = 2
        )
        // The own GPS fix while it is under 2 minutes old, else the last known position.
        val g = gpsFix
        // Example: a GPS fix 30 s old is used; at 150 s old lastLoc is used instead, or the stale
        // fix itself if lastLoc is null.
        val pos = if (g != null && now - g.time < 120_000) g else lastLoc ?: g
        val gps = pos?.provider == LocationManager.GPS_PROVIDER
        // Clamped at 0 so a fix time slightly ahead of the clock does not give a negative age.
        // Example: a GPS fix at ±12 m and 40 s old is precise; the same fix from the phone
        // network, or at ±60 m, is not.
        val ageSec = if (pos != null) ((now - pos.time) / 1000).coerceAtLeast(0L) else 0L
        // Precise: a GPS fix, accurate to 50 m, at most 2 minutes old.
        val precise = pos != null && gps && pos.hasAccuracy() && pos.accuracy <= 50f &&
                    ageSec <= 120
        Text(
            Words.w(
                "The Clue is placed where this phone is NOW: send it at the place of the find."
            ),
            fontWeight = FontWeight.Bold
        )
        // Example: a GPS fix at ±8 m, 75 s old, reads "(±8 m, GPS, 75 s ago)"; at 300 s it reads
        // "5 min ago"; under 5 s no age is shown.
        Text(
            when {
                pos == null -> "No position yet: wait for the GPS (outside)."
                else -> String.format(Locale.US, "At %.5f, %.5f", pos.latitude, pos.longitude) +
                        (if (pos.hasAccuracy()) "  (±${pos.accuracy.toInt()} m" else "  (") +
                        (if (gps) ", GPS" else ", phone network") +
                        (if (ageSec >= 5) ", ${if (ageSec < 120) "$ageSec s" else "${ageSec / 60} min"} ago)"
                        else ")")
            },
            color = if (pos == null) SarRed else Color.Unspecified,
        )
        // Shown only when a position exists; with none, the red "No position yet" line already
        // says so.
        if (pos != null && !precise) {
            Text(
                "Not exact yet: wait until the GPS shows a few metres " +
                        "(outside, away from buildings).",
                color = SarRed
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { takePicture.launch(shotUri) }) { Text("Take photo") }
            OutlinedButton(onClick = {
                pickPicture.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }) { Text("Pick photo") }
        }
        // The preview is the same bitmap that became the full JPEG, up to 1600 px, shown at most
        // 240 dp tall.
        photo?.let {
            Image(
                bitmap = it.preview.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                contentScale = ContentScale.Fit
            )
            // Only forgets the photo in memory; the cached camera file stays until a successful
            // send.
            OutlinedButton(onClick = { photo = null }) { Text("Remove photo") }
        }

        if (error.isNotEmpty()) Text(error, color = SarRed)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onClose, enabled = !busy) { Text("Cancel") }
            Button(
                onClick = {
                    // No position yet: nothing to send.
                    if (pos == null) return@Button
                    // Precise: send at once. Else ask first whether to wait for the GPS
                    // or send anyway.
                    if (precise) {
                        send(pos)
                    } else {
                        askSend = true
                    }
                },
                enabled = !busy && pos != null
            ) { Text(if (busy) "Sending..." else Words.w("Send Clue")) }
        }
        // If pos turns null while the dialog is open it disappears, but askSend stays true, so the
        // dialog returns once a position comes back.
        if (askSend && pos != null) {
            AlertDialog(
                onDismissRequest = { askSend = false },
                confirmButton = {
                    TextButton(onClick = {
                        askSend = false
                        send(pos)
                    }) { Text("Send anyway") }
                },
                dismissButton = {
                    TextButton(onClick = { askSend = false }) { Text("Cancel") }
                },
                title = { Text("Position not exact") },
                text = { Text(
                    Words.w("The Clue is put where this phone is now, but the position is ") +
                    (if (pos.hasAccuracy()) "only accurate to ±${pos.accuracy.toInt()} m"
                     else "of unknown accuracy") +
                    (if (gps) "" else ", from the phone network (not the GPS)") +
                    (if (ageSec > 120) ", and ${ageSec / 60} minutes old" else "") +
                    ". It may be put far from the find. Wait for the GPS, or send it anyway?"
                ) }
            )
        }
    }
}

/** The largest side of the photo sent, and of its small copy. */
private const val PHOTO_PX = 1600
/**
 * Used as the long-side limit for the small copy.
 */
private const val MINI_PX = 240

/** Reads a picture, turns it upright by its EXIF orientation and makes the JPEGs to send. */
fun loadPhoto(context: Context, uri: Uri): Photo {
    // The whole picture is read into memory once, so the EXIF read and both decodes reuse the same
    // bytes; a null stream becomes an IOException.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("Cannot open $uri")
    // Only the three plain rotations are handled; any other orientation value, including mirrored
    // ones, leaves the picture unrotated.
    val degrees = when (ExifInterface(ByteArrayInputStream(bytes))
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Fills only outWidth and outHeight without allocating pixels; for data that is not a picture
    // they stay negative, the loop never runs and the real decode below returns null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    // Halves while the next halving still keeps the long side at or above PHOTO_PX. Example: 4000
    // px gives 2000 ≥ 1600, so sample is 2; 1000 < 1600 stops it, and scaled then shrinks 2000 to
    // 1600.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PHOTO_PX) sample *= 2
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: throw IOException("Not a picture")
    // The bitmap is rotated after decoding, so the sizes from the bounds decode refer to the
    // unrotated picture.
    val upright = if (degrees == 0f) decoded else
        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees) }, true)
    val full = scaled(upright, PHOTO_PX)
    // Full JPEG at quality 85, small copy at 70, plus the full bitmap for the on-screen preview.
    return Photo(jpeg(full, 85), jpeg(scaled(upright, MINI_PX), 70), full)
}

private fun scaled(b: Bitmap, px: Int): Bitmap {
    // Example: a 2000×1500 bitmap with px 1600 gives f 0.8 and becomes 1600×1200; a bitmap already
    // within px is returned as is and never enlarged.
    val f = px.toFloat() / maxOf(b.width, b.height)
    // coerceAtLeast(1) keeps the short side from reaching zero for very long, thin pictures.
    return if (f >= 1f) b else Bitmap.createScaledBitmap(b, (b.width * f).toInt().coerceAtLeast(1), (b.height * f).toInt().coerceAtLeast(1), true)
}

/**
 * Compresses into an in-memory buffer and returns its bytes.
 */
private fun jpeg(b: Bitmap, quality: Int): ByteArray =
    ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

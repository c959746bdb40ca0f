/*
 * Drives the Find form end to end under Robolectric and checks the result on the server and on the
 * map. Each test logs in against the StandInRule server, opens the form from Home, and feeds a GPS
 * fix through the shadow LocationManager. A picked photo is supplied by answering the activity's
 * pending result with a file Uri. The rules run in order: the server starts first, then location
 * permissions are granted and FileProvider's cache is cleared, and only then is MainActivity
 * launched. The last test calls loadPhoto directly on a JPEG built with an EXIF rotation.
 */
package nz.torviro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClueTest {
    /**
     * Order 0 is the outermost rule, so the server is up before the activity launches and is shut
     * down only after the activity rule has finished.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    /**
     * Runs before the activity rule: it grants both location permissions on the shadow application
     * and empties FileProvider's static sCache map through reflection, so no cached entry from an
     * earlier test carries over.
     */
    @get:Rule(order = 1) val located = object : ExternalResource() {
        override fun before() {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }
    /**
     * Order 2 launches MainActivity only after the location permissions have been granted.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so SarApp.instance is read at each use rather than once when the test object is
     * built.
     */
    private val app get() = SarApp.instance
    /**
     * The Operation name under which the server stores clues; LoginTest shows the same name
     * landing in prefs.ops.
     */
    private val ops = "Kaimai Search"

    /**
     * Injects a GPS fix with the given accuracy in metres at longitude 175.9. The tests use 8 m
     * for a precise fix and 300 m for an imprecise one, which the dialog shows as "±300 m".
     */
    private fun fix(accuracy: Float, lat: Double = -37.69) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 175.9; this.accuracy = accuracy
            // Stamps the fix with the current wall-clock time and elapsed-realtime clock.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    /**
     * Requiring a click action keeps this from matching a plain text node that shows the same
     * words.
     */
    private fun sendButton() = rule.onNode(hasText("Send Find") and hasClickAction())

    /**
     * onNodeWithText fails unless exactly one node contains "Find", so Home must show a single
     * such node when this is called.
     */
    private fun openClue(name: String) {
        rule.waitForText("Find")
        rule.onNodeWithText("Find", substring = true).performClick()
        rule.waitForText("Pick photo")
        rule.type("Name", name)
    }

    /**
     * Builds a 640×320 red picture whose left quarter (x 0–159) is blue and writes it to
     * cacheDir/pick.jpg, overwriting any earlier file.
     */
    private fun jpeg(w: Int, h: Int): File = File(app.cacheDir, "pick.jpg").also { f ->
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        Canvas(b).drawRect(0f, 0f, w / 4f, h.toFloat(), Paint().apply { color = Color.BLUE })
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The orientation tag is added after compress, because Bitmap.compress writes no EXIF
        // orientation.
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
    }

    /** Send a Clue, named in the group's words as soon as Home shows, with a picked photo at a precise fix: on the map; with the Server away it is kept and sent later. */
    @Test
    fun clueWithPhotoGoesOnTheMapAndIsKeptWhileOffline() {
        rule.logInTo(standIn.host, "super", "super-2026")
        openClue("Red jacket")
        // The 8 m fix is set before the photo is picked, so a precise position is known when Send
        // is pressed.
        fix(8f)
        rule.tap("Pick photo")
        val act = shadowOf(rule.activity)
        // The picker is opened for a result; the shadow hands back that exact intent with
        // RESULT_OK and the JPEG's file Uri as its data.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(640, 320))))
        rule.waitForText("Remove photo")
        sendButton().performScrollTo().performClick()
        rule.waitForText("Find \"Red jacket\" is on the map.")
        // single() also asserts that exactly one clue reached the server.
        val sent = standIn.server.clues(ops).single()
        assertEquals(-37.69, sent.getDouble("lat"), 1e-9)
        assertTrue(sent.optString("photo").isNotEmpty() && sent.optString("mini").isNotEmpty())
        rule.tap("Close")
        // Polls the MapView found in the window until one of its overlays is a Marker titled with
        // the clue's name.
        rule.waitUntil(15_000) { findMap(rule.activity.window.decorView)?.overlays?.any { it is Marker && it.title == "Red jacket" } == true }

        // The second clue is sent with the server down and without a photo.
        standIn.server.stop()
        openClue("Boot print")
        sendButton().performScrollTo().performClick()
        rule.waitForText("kept on the phone")
        rule.tap("Close")
        standIn.server.start()
        // Advancing the main clock by 21 s passes Home's 20 s loop once, so the kept clue is sent
        // after the server returns; index 1 then shows it was stored after the first clue.
        rule.mainClock.advanceTimeBy(21_000)
        rule.waitUntil(15_000) { standIn.server.clues(ops).size == 2 }
        assertEquals("Boot print", standIn.server.clues(ops)[1].getString("name"))
    }

    /** Rules: no position keeps Send off; an imprecise one asks "Position not exact" and sends only on "Send anyway". */
    @Test
    fun imprecisePositionAsksFirst() {
        rule.logInTo(standIn.host, "super", "super-2026")
        openClue("Cap")
        // With no fix yet, the Send button is disabled.
        sendButton().assertIsNotEnabled()
        fix(300f, -37.7)
        rule.waitForText("Not exact yet")
        sendButton().performScrollTo().performClick()
        rule.waitForText("only accurate to ±300 m")
        // Restricting the match to a dialog picks the dialog's Cancel button rather than any other
        // "Cancel" on screen.
        rule.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        assertTrue(standIn.server.clues(ops).isEmpty())
        sendButton().performScrollTo().performClick()
        rule.onNodeWithText("Send anyway").performClick()
        rule.waitForText("Find \"Cap\" is on the map.")
        // A latitude of -37.7 shows that the imprecise 300 m fix is the one that was sent.
        assertEquals(-37.7, standIn.server.clues(ops).single().getDouble("lat"), 1e-9)
    }

    /** Rule: loadPhoto turns a picture upright by its EXIF orientation and makes a smaller mini. */
    @Test
    fun loadPhotoTurnsUprightAndShrinks() {
        val photo = loadPhoto(app, Uri.fromFile(jpeg(640, 320)))
        // EXIF ROTATE_90 swaps the sides: the 640×320 file becomes a 320-wide, 640-high preview.
        assertEquals(320, photo.preview.width)
        assertEquals(640, photo.preview.height)
        val mini = BitmapFactory.decodeByteArray(photo.mini, 0, photo.mini.size)
        // The mini keeps the upright picture's 1:2 shape, 120 by 240.
        assertEquals(120 to 240, mini.width to mini.height)
        assertTrue(photo.mini.size < photo.jpg.size)
        val full = BitmapFactory.decodeByteArray(photo.jpg, 0, photo.jpg.size)
        // A clockwise quarter turn moves the blue left quarter to the top 160 rows. Pixel (160,
        // 40) is therefore blue and (160, 600) red, which proves the full JPEG is stored upright.
        assertTrue(Color.blue(full.getPixel(160, 40)) > 200 && Color.red(full.getPixel(160, 600)) > 200)
    }
}

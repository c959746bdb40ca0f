/*
 * Tests the Map tab against the StandInRule server and the pure base-map rules. The first test
 * waits for the Operation's tracks and markers and for the tile source, picks a base map and saves
 * a screenshot. It then downloads the visible area and checks that each listed tile is stored. The
 * second test walks shownMapName and inNewZealand through fixed cases. snapshot and findMap are
 * shared with other tests in the package; ClueTest uses findMap.
 */
package nz.torviro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Map tab: the stand-in's base map and the Operation's tracks and objects, drawn and saved as a PNG. */
    @Test
    fun mapDrawsTheOperationOverTheStandInTiles() {
        rule.logInTo(standIn.host, "super", "super-2026")
        val map = findMap(rule.activity.window.decorView)!!
        rule.waitUntil(15_000) { map.overlays.any { it is Polyline } }
        // Of the tracks, the first one with more than two points must have exactly three.
        assertEquals(3, map.overlays.filterIsInstance<Polyline>().first { it.actualPoints.size > 2 }.actualPoints.size)
        assertTrue(map.overlays.any { it is Marker && it.title == "Base" })
        // The tile source is set asynchronously, so the test waits for its name before checking
        // the provider type.
        rule.waitUntil(15_000) { map.tileProvider.tileSource.name() == "TorviRo Stand-in Topo 0" }
        assertTrue(map.tileProvider is SarTileProvider)

        rule.onNodeWithContentDescription("Base maps").performClick()
        rule.onNodeWithText("○ OpenStreetMap").assertExists()
        // The menu marks the shown map with ● and the others with ○; tapping the shown one still
        // saves its name in prefs.
        rule.onNodeWithText("● Stand-in Topo").performClick()
        assertEquals("Stand-in Topo", SarApp.instance.prefs.mapName)

        // The controller changes the MapView, so zoom and centre are set on the UI thread.
        rule.runOnUiThread { map.controller.setZoom(13.0); map.controller.setCenter(GeoPoint(-37.695, 175.895)) }
        val png = snapshot(rule, map)
        File("target/screens").mkdirs()
        // The PNG is written under target/screens, relative to the test's working directory.
        File("target/screens/map.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.onNodeWithContentDescription("Base maps").performClick()
        rule.onNodeWithText("■ Download this area for offline…").performClick()
        rule.onNodeWithText("Download").performClick()
        // The download reports "done," when it finishes; up to 60 s are allowed.
        rule.waitForText("done,", 60_000)
        val box = map.boundingBox
        // Every tile AreaDownload.tiles lists for the visible box, called with 16 and 16, must
        // exist in SarTileProvider's writer for the current tile source.
        assertTrue(AreaDownload.tiles(box, 16, 16).all { SarTileProvider.writer.exists(map.tileProvider.tileSource, it) })
    }

    /** Rules: shownMapName keeps the chosen map, else LINZ Topo50 in New Zealand, World Topographic, the first, then OpenStreetMap; inNewZealand's bounds. */
    @Test
    fun baseMapFallbacksAndNewZealand() {
        val maps = listOf("Stand-in Topo", "World Topographic", "LINZ Topo50").map { JSONObject().put("name", it) }
        // The third argument is true for the New Zealand cases. A chosen map in the list is kept;
        // with none chosen in New Zealand, LINZ Topo50 wins; an unknown name outside New Zealand
        // gives World Topographic.
        assertEquals("Stand-in Topo", shownMapName(maps, "Stand-in Topo", true))
        assertEquals("LINZ Topo50", shownMapName(maps, "", true))
        assertEquals("World Topographic", shownMapName(maps, "Gone", false))
        assertEquals("Stand-in Topo", shownMapName(maps.take(1), "", true))
        // "OpenStreetMap" is kept even though it is not in the list, and an empty list always
        // gives "OpenStreetMap".
        assertEquals("OpenStreetMap", shownMapName(maps, "OpenStreetMap", true))
        assertEquals("OpenStreetMap", shownMapName(emptyList(), "Stand-in Topo", true))
        // Longitude -176.5 at latitude -44.0 counts as inside, while -170.0 does not, and a
        // latitude of +37.7 is outside.
        assertTrue(inNewZealand(-37.7, 175.9) && inNewZealand(-46.9, 168.1) && inNewZealand(-44.0, -176.5))
        assertFalse(inNewZealand(-33.9, 151.2) || inNewZealand(-17.7, 178.0) || inNewZealand(-44.0, -170.0) || inNewZealand(37.7, 175.9))
    }

}

/** The window drawn into a Bitmap, once the map shows the stand-in's tiles. */
internal fun snapshot(rule: AndroidComposeTestRule<*, MainActivity>, map: MapView): Bitmap {
    val root = rule.activity.window.decorView
    // The 1×1 bitmap only gives the variable a value; the first poll replaces it.
    var b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    rule.waitUntil(20_000) {
        // Redraws the whole window on the UI thread at each poll, so the returned bitmap is the
        // latest drawing.
        rule.runOnUiThread { b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888); root.draw(Canvas(b)) }
        val loc = IntArray(2).also { map.getLocationInWindow(it) }
        // The decor view is drawn from its origin, so the map's window position indexes the bitmap
        // directly; the pixel checked is 5 px in from the map's left edge at half its height.
        b.getPixel(loc[0] + 5, loc[1] + map.height / 2) == TILE
    }
    return b
}

/**
 * The colour that the pixel checked by snapshot must have before the snapshot is returned.
 */
private val TILE = android.graphics.Color.rgb(0xDC, 0xED, 0xC8)

/**
 * Searches depth first through the children in order and returns the first MapView found, or null
 * if the tree has none.
 */
internal fun findMap(v: View): MapView? = v as? MapView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }

/*
 * Shows an incident map: a Compose screen hosting one osmdroid MapView whose base layers come from
 * a server list (or OpenStreetMap) and whose overlays are rebuilt from incident data fetched every
 * thirty seconds. The base-map list is fetched once per visit, and a choice or list change runs
 * useMap (swap the tile provider, put any extra layers underneath) and then drawData. drawData
 * clears every overlay and re-adds them in a fixed order: the extra base layers, tracks, shapes,
 * rings, objects and teams, then the phone's own position last. Marker icons are drawn into
 * bitmaps and kept in one shared least-recently-used cache, so repeated redraws reuse them.
 * MapTarget carries the centre, zoom, base-map list and focus requests between visits, while the
 * offline dialog counts the tiles of the visible area and hands them to AreaDownload.
 */
package nz.torviro.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.Color as AColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * The map: a base map chosen from the server's list (or OpenStreetMap), with
 * the incident's tracks, shapes, rings, objects and teams drawn over it.
 * Tracks and Labels toggle those parts; the base map menu also offers to keep
 * the shown area on the phone for use without a connection.
 */
@Composable
fun MapScreen(app: SarApp, followMe: Boolean, onClue: () -> Unit) {
    val ctx = LocalContext.current
    var error by remember { mutableStateOf("") }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // Starts from the list MapTarget kept from an earlier visit, else from the cached server
    // reply, so a base map can be chosen before the fetch returns.
    var maps by remember { mutableStateOf<List<JSONObject>>(MapTarget.maps ?: cachedMaps(app)) }
    // The user's stored choice, which may not be the map shown: shownMapName falls back to another
    // map when this one is not offered.
    var mapName by remember { mutableStateOf(app.prefs.mapName) }
    var menuOpen by remember { mutableStateOf(false) }
    var areaName by remember { mutableStateOf("") }
    var offlineOpen by remember { mutableStateOf(false) }
    var tracksOn by remember { mutableStateOf(app.prefs.mapTracks) }
    var labelsOn by remember { mutableStateOf(app.prefs.mapLabels) }
    // Hash of the JSON text last drawn, with 0 meaning nothing drawn yet; LaunchedEffect(data)
    // compares against it to skip rebuilding identical data.
    var drawn by remember { mutableStateOf(0) }
    // Decided once, from the last known fix.
    val inNz = remember {
        // With no last fix the phone counts as outside, so the fallback in shownMapName skips its
        // first fixed name.
        val l = Tracking.lastLocation(ctx)
        l != null && inNewZealand(l.latitude, l.longitude)
    }

    // Tile overlays for the second and later layers of the shown base map; useMap empties and
    // refills the list, and drawData re-adds it first after each clear so those layers stay
    // beneath every drawing.
    val extraOverlays = remember { mutableListOf<TilesOverlay>() }
    // Remembered, so one MapView lives across recompositions; its first source comes from
    // firstSource, which reads the stored choice directly.
    val mapView = remember {
        MapView(ctx, SarTileProvider(ctx, firstSource(app, maps))).apply {
            setMultiTouchControls(true)
            controller.setZoom(MapTarget.lastZoom)
            val lastLoc = Tracking.lastLocation(ctx)
            // Centre priority: the centre saved on the last visit, then the last known fix, then
            // the fixed fallback point.
            controller.setCenter(MapTarget.lastCenter
                ?: (if (lastLoc != null) GeoPoint(lastLoc.latitude, lastLoc.longitude) else GeoPoint(-41.3, 174.8)))
            // Zooms to 14 only when the view starts on the phone's fix with no saved centre; a
            // saved centre keeps the saved zoom.
            if (MapTarget.lastCenter == null && lastLoc != null) controller.setZoom(14.0)
        }
    }
    // The same overlay object is re-added last by every drawData call, so it always sits on top.
    val myLoc = remember {
        MyLocationNewOverlay(GpsMyLocationProvider(ctx), mapView).apply { setDrawAccuracyEnabled(true) }
    }
    // Keyed on followMe: when it changes, onDispose of the previous run turns location off before
    // this run decides again.
    DisposableEffect(followMe) {
        if (followMe) {
            try {
                myLoc.enableMyLocation()
                // MapTarget.wentToMe lets the fly to the first fix happen at most once, even
                // across visits.
                if (!MapTarget.wentToMe) {
                    myLoc.runOnFirstFix {
                        // post runs the camera move on the view's UI thread, whatever thread
                        // delivers the first fix.
                        mapView.post {
                            // Skipped when a focus request has already shown an area, so the fix
                            // does not pull the view away from it.
                            if (areaName.isEmpty() && !MapTarget.wentToMe) {
                                mapView.controller.animateTo(myLoc.myLocation, 14.0, 1000L)
                            }
                            MapTarget.wentToMe = true
                        }
                    }
                }
            } catch (_: SecurityException) {}
        }
        // The view is resumed each time this effect runs, whether or not location is on.
        mapView.onResume()
        onDispose { myLoc.disableMyLocation() }
    }
    // The map view lives as long as the screen: on leaving, its place is kept for the next visit.
    DisposableEffect(mapView) {
        onDispose {
            // Saved before onDetach so the next visit's MapView opens on the same place and zoom.
            MapTarget.lastCenter = mapView.mapCenter
            MapTarget.lastZoom = mapView.zoomLevelDouble
            mapView.onDetach()
        }
    }

    // Base-map list from the server; kept in MapTarget for the next visit.
    LaunchedEffect(Unit) {
        try {
            // Runs on the IO dispatcher; a reply without "bases" gives an empty list, leaving only
            // OpenStreetMap.
            val bases = withContext(Dispatchers.IO) { fetchBases(app) }.optJSONArray("bases")
            val fresh = bases?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            // Compared as JSON text so an unchanged list keeps the same state value and does not
            // re-run the base-map effect below.
            if (fresh.map { it.toString() } != maps.map { it.toString() }) maps = fresh
            // Stored even when unchanged, so the next visit starts from this list.
            MapTarget.maps = fresh
        } catch (_: Exception) {}
    }
    // Re-runs when the list or the choice changes: first swaps the base layers, then redraws the
    // current data on top.
    LaunchedEffect(maps, mapName) {
        useMap(ctx, mapView, maps, mapName, extraOverlays, inNz)
        data?.let { drawData(ctx, mapView, myLoc, it, extraOverlays, app.prefs) }
        // Recording the hash here stops LaunchedEffect(data) from drawing the same data a second
        // time.
        drawn = data?.toString()?.hashCode() ?: 0
    }
    // Data loop: fetched every thirty seconds, drawn only when it changes.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                // fetchData runs on the IO dispatcher so the network call never blocks
                // composition.
                val j = withContext(Dispatchers.IO) { fetchData(app) }
                data = j
                // optString gives an empty string when "_offline" is absent, so a normal reply
                // clears any earlier message.
                error = j.optString("_offline")
            } catch (e: Exception) { error = e.message ?: "No connection to the Server" }
            // A failed fetch keeps the previous data on screen; the loop only ends when the effect
            // leaves composition and the delay is cancelled.
            delay(30000)
        }
    }
    // Focus requests: fly to the given bounds and show the area's name.
    val focus by MapTarget.focus.collectAsState()
    LaunchedEffect(focus) {
        // Null means no request is pending; the reset to null at the end makes this effect run
        // again with null and return here.
        val p = focus ?: return@LaunchedEffect
        error = ""
        mapView.post {
            // osmdroid's BoundingBox takes north, east, south, west in that order.
            val bb = BoundingBox(p.north, p.east, p.south, p.west)
            // A box narrower than 0.0005 degrees each way is treated as a point: for example
            // 0.0003 by 0.0002 flies to its centre at zoom 16, while larger boxes fit the view at
            // 1.3 times their size with a 40 pixel border.
            if (p.north - p.south < 0.0005 && p.east - p.west < 0.0005)
                mapView.controller.animateTo(bb.centerWithDateLine, 16.0, 800L)
            else mapView.zoomToBoundingBox(bb.increaseByScale(1.3f), true, 40)
        }
        // Stays for the rest of this screen's life and also blocks the fly to the first fix.
        areaName = p.name
        // Clearing lets the same area be requested again later.
        MapTarget.focus.value = null
    }
    LaunchedEffect(data) {
        val j = data ?: return@LaunchedEffect
        val h = j.toString().hashCode()
        // Equal hashes mean this exact data was already drawn, by the base-map effect or by an
        // earlier fetch, so the overlays are left as they are.
        if (h == drawn) return@LaunchedEffect
        drawn = h
        drawData(ctx, mapView, myLoc, j, extraOverlays, app.prefs)
    }

    // Null while no download is shown; the progress row below appears only when it holds a value.
    val dl by AreaDownload.progress.collectAsState()
    Box(Modifier.fillMaxSize()) {
        // factory returns the remembered view, so recomposition never builds a second MapView.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize().clipToBounds())
        if (error.isNotEmpty()) Text(error, color = SarRed,
            modifier = Modifier.align(Alignment.TopCenter).padding(8.dp))
        if (areaName.isNotEmpty()) Text(
            "Search area: $areaName", Modifier.align(Alignment.TopStart).padding(8.dp)
                .background(Color(0xDDFFFFFF)).padding(6.dp)
        )
        Column(
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Base map drop-down.
            Box {
                SmallFloatingActionButton(onClick = { menuOpen = true },
                    containerColor = Color.White, contentColor = Color(0xFF202020)) { menuIcon() }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // OpenStreetMap is always appended last, so the menu has an entry even when
                    // the server offers nothing.
                    val names = maps.map { it.optString("name") } + OSM_NAME
                    for (n in names) DropdownMenuItem(
                        text = {
                            val mark = if (n == shownMapName(maps, mapName, inNz)) "● " else "○ "
                            Text(mark + n)
                        },
                        onClick = { menuOpen = false; mapName = n; app.prefs.mapName = n }
                    )
                    HorizontalDivider()
                    val shown = shownMapName(maps, mapName, inNz)
                    DropdownMenuItem(
                        text = { Text("■ Download this area for offline…") },
                        enabled = mapSources(maps, shown).isNotEmpty(),
                        onClick = { menuOpen = false; offlineOpen = true }
                    )
                }
            }
            // Toggles for tracks and labels; each redraws the data.
            ToggleButton("Tracks", tracksOn) {
                // The pref is written before the redraw because drawData reads prefs.mapTracks,
                // not tracksOn.
                tracksOn = !tracksOn; app.prefs.mapTracks = tracksOn
                data?.let { drawData(ctx, mapView, myLoc, it, extraOverlays, app.prefs) }
            }
            ToggleButton("Labels", labelsOn) {
                // Same order as Tracks: drawData reads prefs.mapLabels when deciding whether to
                // draw names.
                labelsOn = !labelsOn; app.prefs.mapLabels = labelsOn
                data?.let { drawData(ctx, mapView, myLoc, it, extraOverlays, app.prefs) }
            }
        }
        // Download progress, with Stop while it runs.
        dl?.let { p ->
            Row(
                Modifier.align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 84.dp)
                    .background(Color(0xEEFFFFFF)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While running, counts progress; when finished, reports what stayed on the phone,
                // e.g. 400 tiles with 12 failed reads "388 of 400 tiles on the phone (12 failed:
                // no connection?)".
                val msg = if (p.running) "${p.name}: ${p.done} of ${p.total} tiles" +
                    (if (p.failed > 0) " (${p.failed} failed)" else "")
                else "${p.name}: done, ${p.total - p.failed} of ${p.total} tiles on the phone" +
                    (if (p.failed > 0) " (${p.failed} failed: no connection?)" else "")
                Text(msg, Modifier.weight(1f, fill = false))
                // Stop cancels a running download; OK clears a finished one, which empties the
                // progress value and hides this row.
                TextButton(onClick = { if (p.running) AreaDownload.stop() else AreaDownload.clear() }) {
                    Text(if (p.running) "Stop" else "OK")
                }
            }
        }
        // Does nothing until the location overlay has a fix.
        FloatingActionButton(
            onClick = { myLoc.myLocation?.let { mapView.controller.animateTo(it, 15.0, 600L) } },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = Color.White, contentColor = Color(0xFF1A73E8),
        ) { myLocationIcon() }
        ExtendedFloatingActionButton(
            onClick = onClue,
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
        ) { Row(verticalAlignment = Alignment.CenterVertically) { cluesLabel() } }

        if (offlineOpen) {
            // Recomputed on each composition while open, from the same resolution the menu uses.
            val shown = shownMapName(maps, mapName, inNz)
            val layers = mapSources(maps, shown)
            OfflineDialog(app, mapView, shown, layers) { offlineOpen = false }
        }
    }
}

/**
 * Both the menu label for the built-in MAPNIK source and the value shownMapName returns when
 * nothing else applies.
 */
private const val OSM_NAME = "OpenStreetMap"

/** The base maps the Server offers. */
fun fetchBases(app: SarApp): JSONObject = app.api.maps()

/** The Operation's map data. */
fun fetchData(app: SarApp): JSONObject = app.api.map()

@Composable
fun menuIcon() = Icon(Icons.Default.Menu, contentDescription = "Base maps")

@Composable
fun myLocationIcon() = Icon(Icons.Default.LocationOn, contentDescription = "My position")

/**
 * Declared on RowScope, so it can only be placed inside a Row, as the clue button does.
 */
@Composable
fun RowScope.cluesLabel() {
    Icon(Icons.Default.Add, contentDescription = null)
    Text(" " + Words.w("Clue"))
}

@Composable
fun cancelLabel() = Text("Cancel")

@Composable
fun offlineTitle() = Text("Download for offline use")

/** Name of the map actually shown: the chosen one if the server offers it, else a fallback. */
internal fun shownMapName(maps: List<JSONObject>, chosen: String, inNz: Boolean): String {
    // Names are kept in the server's order, which decides the last fallback.
    val names = maps.map { it.optString("name") }
    // An explicit OpenStreetMap choice skips every fallback and returns OSM_NAME.
    if (chosen != OSM_NAME) {
        when {
            chosen in names -> return chosen
            inNz && "LINZ Topo50" in names -> return "LINZ Topo50"
            "World Topographic" in names -> return "World Topographic"
            // E.g. chosen "X" not offered, outside the first fixed case, no second fixed name,
            // names ["A", "B"]: returns "A"; an empty list falls through to OSM_NAME.
            names.isNotEmpty() -> return names[0]
        }
    }
    return OSM_NAME
}

// "Download this area": pick the zooms, see how many tiles, then fetch.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OfflineDialog(app: SarApp, map: MapView, name: String, layers: List<SarTileSource>, onClose: () -> Unit) {
    // Captured once when the dialog opens, so the count and the download use the same area.
    val box = remember { map.boundingBox }
    // The current zoom is truncated and clamped to 1..19.
    val zNow = map.zoomLevelDouble.toInt().coerceIn(1, 19)
    // 17 when there are no layers.
    val maxSrc = layers.maxOfOrNull { it.maximumZoomLevel } ?: 17
    // Offered levels run from the current zoom (at least 10) up to the source's maximum (at most
    // 18): zoom 12 with a maximum of 19 gives 12..18; zoom 19 with a maximum of 17 is an empty
    // range, so only 19 is offered.
    val choices = (maxOf(zNow, 10)..minOf(maxSrc, 18)).toList().ifEmpty { listOf(zNow) }
    // Default to the first level at 16 or above, else the highest offered.
    var zMax by remember { mutableStateOf(choices.firstOrNull { it >= 16 } ?: choices.last()) }
    // Tiles start two levels above the current zoom, never below level 1.
    val zMin = maxOf(1, zNow - 2)
    // Recounted only when zMax changes; the tile count is multiplied by the layer count because
    // every layer is fetched for every tile.
    val n = remember(zMax) {
        AreaDownload.tiles(box, minOf(zMin, zMax), zMax).size * layers.size
    }
    // Past AreaDownload.MAX_TILES the Download button is disabled and the count turns red.
    val tooMany = n > AreaDownload.MAX_TILES
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    AreaDownload.start(app, layers, SarTileProvider.writer, AreaDownload.tiles(box, minOf(zMin, zMax), zMax), name)
                    onClose()
                },
                enabled = !tooMany,
            ) { Text("Download") }
        },
        dismissButton = { TextButton(onClick = onClose) { cancelLabel() } },
        title = { offlineTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$name: the area on the screen, kept on the phone for a year, to use without a connection.")
                Text("Down to zoom level (16 shows paths and buildings):")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (z in choices) androidx.compose.material3.FilterChip(
                        selected = z == zMax, onClick = { zMax = z }, label = { Text("$z") })
                }
                // Estimates 25 KB a tile, rounded down to MB and plus one: 3000 tiles gives 75000
                // / 1024 = 73, shown as about 74 MB.
                Text("$n tiles, about ${(n * 25 / 1024) + 1} MB" +
                    (if (tooMany) ": too many. Zoom in on the map first, or choose a lower level." else ""),
                    color = if (tooMany) SarRed else Color.Unspecified)
            }
        }
    )
}

/**
 * Red with white text when on, grey when off; the caller flips the state and redraws.
 */
@Composable
private fun ToggleButton(label: String, on: Boolean, onClick: () -> Unit) {
    SmallFloatingActionButton(
        onClick = onClick,
        containerColor = if (on) SarRed else Color(0xFFE0E0E0),
        contentColor = if (on) Color.White else Color(0xFF555555),
    ) { Text("  $label  ") }
}

/**
 * Reads "bases" from the cached "maps" reply; a missing cache entry or key gives an empty list.
 */
private fun cachedMaps(app: SarApp): List<JSONObject> {
    val j = Cache.get(app, "maps")?.json ?: return emptyList()
    val a = j.optJSONArray("bases") ?: return emptyList()
    return (0 until a.length()).map { a.getJSONObject(it) }
}

/**
 * Resolves the base map the same way the screen does, computing inNz from the last fix, so the
 * MapView is built with the right first source.
 */
private fun firstSource(app: SarApp, maps: List<JSONObject>): ITileSource {
    val l = Tracking.lastLocation(app)
    val inNz = l != null && inNewZealand(l.latitude, l.longitude)
    return mapSources(maps, shownMapName(maps, app.prefs.mapName, inNz)).firstOrNull()
        ?: TileSourceFactory.MAPNIK
}

/**
 * An unmatched name, including OSM_NAME, or a map without "layers" gives an empty list.
 */
private fun mapSources(maps: List<JSONObject>, name: String): List<SarTileSource> {
    val m = maps.firstOrNull { it.optString("name") == name } ?: return emptyList()
    val layers = m.optJSONArray("layers") ?: return emptyList()
    return (0 until layers.length()).map {
        val l = layers.getJSONObject(it)
        // Each source name holds the map name and layer index, so useMap can compare names to tell
        // whether the base changed; a layer without limits gets zoom 2 to 19.
        SarTileSource("TorviRo $name $it", l.optInt("min", 2), l.optInt("max", 19), l.optString("url"))
    }
}

/**
 * Any colour Android cannot parse, including an empty string, gives the fallback.
 */
private fun parseColor(css: String, fallback: Int): Int =
    try { AColor.parseColor(css) } catch (_: Exception) { fallback }

/**
 * Each entry is a [lat, lon] array; entries that are not arrays are skipped, and a missing number
 * becomes NaN through optDouble.
 */
private fun points(a: JSONArray?): List<GeoPoint> {
    if (a == null) return emptyList()
    return (0 until a.length()).mapNotNull { i ->
        a.optJSONArray(i)?.let { GeoPoint(it.optDouble(0), it.optDouble(1)) }
    }
}

// Draw the map data from scratch over the base layers.
private fun drawData(context: Context, map: MapView, me: MyLocationNewOverlay, j: JSONObject,
                     extra: List<TilesOverlay>, prefs: Prefs) {
    // Labels are read from prefs, so the toggle must write prefs before calling here.
    val labels = prefs.mapLabels
    // Clearing removes everything, including the extra base layers and the position overlay, which
    // is why both are re-added.
    map.overlays.clear()
    map.overlays.addAll(extra)   // second, third base layers stay underneath every drawing

    // Tracks are drawn only while the Tracks toggle is on; every other kind is always drawn.
    if (prefs.mapTracks) j.optJSONArray("tracks")?.let { arr ->
        for (i in 0 until arr.length()) {
            val tr = arr.getJSONObject(i)
            val line = Polyline(map)
            line.setPoints(points(tr.optJSONArray("p")))
            val col = parseColor(tr.optString("c"), AColor.RED)
            line.outlinePaint.color = col
            line.outlinePaint.strokeWidth = 4f
            map.overlays.add(line)
        }
    }
    j.optJSONArray("shapes")?.let { arr ->
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            val col = parseColor(s.optString("c"), AColor.BLUE)
            if (s.optBoolean("area")) {
                val poly = Polygon(map)
                poly.setPoints(points(s.optJSONArray("p")))
                poly.outlinePaint.color = col
                poly.outlinePaint.strokeWidth = 4f
                // The fill keeps the line colour's RGB with alpha 0x30: 0xFF2196F3 becomes
                // 0x302196F3; without "fill" the area is only outlined.
                poly.fillPaint.color = if (s.optBoolean("fill")) (0x30000000.toInt() or (col and 0xFFFFFF)) else AColor.TRANSPARENT
                poly.title = s.optString("n")
                map.overlays.add(poly)
            } else {
                val line = Polyline(map)
                line.setPoints(points(s.optJSONArray("p")))
                line.outlinePaint.color = col
                line.outlinePaint.strokeWidth = 4f
                line.title = s.optString("n")
                map.overlays.add(line)
            }
        }
    }
    j.optJSONArray("rings")?.let { arr ->
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            val centre = GeoPoint(r.optDouble("lat"), r.optDouble("lon"))
            // Rings in their own colours; a ring of 0 metres or less is skipped.
            var lastMetres = 0.0
            r.optJSONArray("rings")?.let { ring ->
                for (j in 0 until ring.length()) {
                    val rr = ring.getJSONObject(j)
                    val m = rr.optDouble("m")
                    if (m <= 0.0) continue
                    val col = parseColor(rr.optString("c"), AColor.BLUE)
                    // Holds the radius of the last drawn ring in list order, not the largest, and
                    // it sets the dispersion line length.
                    lastMetres = m
                    val circle = Polygon(map)
                    circle.setPoints(Polygon.pointsAsCircle(centre, m))
                    circle.outlinePaint.color = col
                    circle.outlinePaint.strokeWidth = 4f
                    circle.fillPaint.color = AColor.TRANSPARENT
                    circle.title = rr.optString("t")
                    map.overlays.add(circle)
                    // Small label at the ring's north and south points.
                    if (labels && rr.optString("t").isNotEmpty()) for (b in listOf(0.0, 180.0)) {
                        val mark = Marker(map)
                        // Bearings 0 and 180 put the labels at the ring's north and south points,
                        // m metres from the centre.
                        mark.position = centre.destinationPoint(m, b)
                        mark.icon = textIcon(context, rr.optString("t"), col)
                        mark.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        mark.title = rr.optString("t")
                        map.overlays.add(mark)
                    }
                }
            }
            // Dispersion lines along the bearing, one each side, 1.1 times
            // the last ring's radius long.
            val dir = r.optInt("dir", -1)
            // A missing bearing defaults to -1, and with no ring drawn there is no length, so
            // dispersion lines need both.
            if (dir >= 0 && lastMetres > 0) r.optJSONArray("disp")?.let { disp ->
                for (j in 0 until disp.length()) {
                    val d = disp.getJSONObject(j)
                    val col = parseColor(d.optString("c"), AColor.BLACK)
                    for (side in listOf(-1, 1)) {
                        // E.g. bearing 90, half-angle 20 and a last ring of 1000 m put the tips at
                        // 70 and 110 degrees, 1100 m out.
                        val tip = centre.destinationPoint(lastMetres * 1.1, dir + side * d.optDouble("a"))
                        val arrow = Polyline(map)
                        arrow.setPoints(listOf(centre, tip))
                        arrow.outlinePaint.color = col
                        arrow.outlinePaint.strokeWidth = 4f
                        arrow.title = d.optString("t")
                        map.overlays.add(arrow)
                        if (labels && d.optString("t").isNotEmpty()) {
                            // Small label at the end of each line.
                            val mark = Marker(map)
                            mark.position = tip
                            mark.icon = textIcon(context, d.optString("t"), AColor.BLACK)
                            mark.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            mark.title = d.optString("t")
                            map.overlays.add(mark)
                        }
                    }
                }
            }
            // The value is used directly as a circle radius in metres; a missing value is NaN,
            // which fails the test below, so no circle is drawn.
            val speed = r.optDouble("speed")
            if (speed > 0) {
                val reach = Polygon(map)
                reach.setPoints(Polygon.pointsAsCircle(centre, speed))
                reach.outlinePaint.color = AColor.RED
                reach.outlinePaint.strokeWidth = 7f
                reach.fillPaint.color = AColor.TRANSPARENT
                reach.title = r.optString("speedText")
                map.overlays.add(reach)
            }
            val marker = Marker(map)
            marker.position = centre
            // Always present so a tap still opens the info box; with
            // Labels off the icon draws the dot but no text.
            marker.title = r.optString("n")
            marker.icon = labelIcon(context, if (labels) r.optString("n") else "", AColor.RED)
            marker.setAnchor(Marker.ANCHOR_CENTER, 0.25f)   // dot sits on the point
            map.overlays.add(marker)
        }
    }
    j.optJSONArray("objects")?.let { arr ->
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val marker = Marker(map)
            marker.position = GeoPoint(o.optDouble("lat"), o.optDouble("lon"))
            marker.title = o.optString("n")
            val named = if (labels) o.optString("n") else ""
            // Objects pass alert level 0, so they never get the coloured ring; "at" being
            // non-empty adds the attention square.
            val icon = aprsIcon(context, o.optInt("i", -1), o.optString("o"), o.optInt("r"),
                named, 0, o.optString("at").isNotEmpty())
            // Null means no usable symbol (index out of range or sheet not loaded), and a blue dot
            // with the name is drawn instead.
            if (icon != null) {
                marker.icon = icon.first      // APRS symbol from the sheet
                marker.setAnchor(Marker.ANCHOR_CENTER, icon.second)
            } else {
                marker.icon = labelIcon(context, named, AColor.parseColor("#1565C0"))
                marker.setAnchor(Marker.ANCHOR_CENTER, 0.25f)
            }
            map.overlays.add(marker)
        }
    }
    j.optJSONArray("teams")?.let { arr ->
        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            val marker = Marker(map)
            marker.position = GeoPoint(t.optDouble("lat"), t.optDouble("lon"))
            marker.title = t.optString("n")
            val named = if (labels) t.optString("n") else ""
            val icon = aprsIcon(context, t.optInt("i", -1), t.optString("o"), t.optInt("r"),
                named, t.optInt("level"), t.optString("at").isNotEmpty())
            if (icon != null) {
                marker.icon = icon.first      // APRS symbol from the sheet
                marker.setAnchor(Marker.ANCHOR_CENTER, icon.second)
            } else {
                // Without a symbol a team gets a dot in its own "c" colour, green when missing or
                // invalid.
                marker.icon = labelIcon(context, named, parseColor(t.optString("c"), AColor.GREEN))
                marker.setAnchor(Marker.ANCHOR_CENTER, 0.25f)
            }
            map.overlays.add(marker)
        }
    }
    // The phone's own location last of all, so it sits above every record.
    map.overlays.add(me)
    // Overlays were changed directly, so the view must be told to repaint.
    map.invalidate()
}

// APRS sprite sheet: 64 pixel cells, 16 per row, 193 symbols.
private const val APRS_CELL = 64
/**
 * Valid symbol indexes are 0 to 192; anything else falls back to a dot.
 */
private const val APRS_ICON_COUNT = 193

// Rendered marker icons, least recently used dropped past 1500.
private val iconCache = object : LinkedHashMap<String, BitmapDrawable>(256, 0.75f, true) {
    // The third constructor argument orders entries by access, so every get refreshes an entry and
    // the least recently used one goes once size passes 1500; all three icon kinds share this
    // cache, kept apart by their key forms.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BitmapDrawable>?) = size > 1500
}
/**
 * The sheet is decoded on first use; aprsSheetTried stops a failed load from being retried on
 * every draw.
 */
private var aprsSheet: android.graphics.Bitmap? = null
private var aprsSheetTried = false
/**
 * Anchors are looked up by the same key as the cached icon, with 0.5 used if none is found.
 */
private val aprsAnchor = HashMap<String, Float>()   // marker anchors per cached icon

private fun aprsIcon(context: Context, i: Int, overlay: String, rot: Int,
                     name: String, level: Int, att: Boolean): Pair<BitmapDrawable, Float>? {
    if (i !in 0 until APRS_ICON_COUNT) return null
    if (!aprsSheetTried) {
        aprsSheetTried = true
        aprsSheet = try { context.assets.open("aprsicons64.png").use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
    }
    val sheet = aprsSheet ?: return null
    // The key holds every input that changes the picture, so for example the same symbol with and
    // without its name is cached twice.
    val key = "aprs|$i|$overlay|$rot|$level|$att|$name"
    iconCache[key]?.let { return it to (aprsAnchor[key] ?: 0.5f) }
    // Sizes are in dp multiplied by screen density, so icons keep one physical size across
    // screens.
    val d = context.resources.displayMetrics.density
    val px = 26 * d                        // drawn symbol size
    // An alert level draws a coloured ring around the symbol; attention
    // adds a small red square at its top left corner.
    val ringW = if (level > 0) 5 * d else 1 * d
    // Symbol size plus the ring width on both sides: at density 2 an alerted icon is 52 + 20 = 72
    // pixels, a plain one 52 + 4 = 56.
    val sz = px + ringW * 2
    val labTextSize = 12 * d
    val labelPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        textSize = labTextSize; typeface = Typeface.DEFAULT_BOLD; color = AColor.BLACK
    }
    val halo = android.graphics.Paint(labelPaint).apply {
        style = android.graphics.Paint.Style.STROKE; strokeWidth = 3 * d; color = AColor.WHITE
    }
    val nameW = if (name.isNotEmpty()) labelPaint.measureText(name) + 6 * d else 0f
    // The bitmap is as wide as the wider of the name and the symbol, with the symbol centred.
    val w = max(nameW, sz)
    // A name adds one text row plus 6 dp below the symbol.
    val h = if (name.isNotEmpty()) sz + labelPaint.textSize + 6 * d else sz
    val bitmap = android.graphics.Bitmap.createBitmap(kotlin.math.ceil(w).toInt(), kotlin.math.ceil(h).toInt(),
                                                     android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val cx = w / 2   // text and symbol share the centre

    // At density 2 with an alert, the symbol's centre sits 10 + 26 = 36 pixels from the top.
    val cy = ringW + px / 2f   // decorations centred on the symbol
    if (level > 0) {
        val ring = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.STROKE; strokeWidth = 3.5f * d
            // Level 2 and above draws red, level 1 orange.
            color = if (level >= 2) AColor.rgb(208, 0, 0) else AColor.rgb(255, 165, 0)
        }
        val half = px / 2f + 1.5f * d
        canvas.drawCircle(cx, cy, half, ring)
    }
    // The symbol itself, scaled from its 64 pixel cell.
    val col = i % 16; val row = i / 16
    val src = android.graphics.Rect(col * APRS_CELL, row * APRS_CELL, col * APRS_CELL + APRS_CELL, row * APRS_CELL + APRS_CELL)
    val dst = android.graphics.RectF(cx - px / 2f, cy - px / 2f, cx + px / 2f, cy + px / 2f)
    canvas.save()
    // Rotation is about the symbol's centre, and restore keeps the overlay, square and name
    // unrotated.
    if (rot != 0) canvas.rotate(rot.toFloat(), cx, cy)
    canvas.drawBitmap(sheet, src, dst, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
    canvas.restore()

    // Overlay character drawn over the symbol (bold, dark-stroked for legibility).
    if (overlay.isNotEmpty()) {
        val ovPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 12 * d; typeface = Typeface.DEFAULT_BOLD; color = AColor.YELLOW
        }
        val ovHalo = android.graphics.Paint(ovPaint).apply {
            style = android.graphics.Paint.Style.STROKE; strokeWidth = 2.5f * d; color = AColor.BLACK
        }
        val tx = cx - ovPaint.measureText(overlay) / 2
        // Shifting the baseline by 0.35 of the text size roughly centres the character on the
        // symbol.
        val ty = cy + ovPaint.textSize * 0.35f
        // The dark stroke is drawn first so the yellow fill lands on top of it.
        canvas.drawText(overlay, tx, ty, ovHalo); canvas.drawText(overlay, tx, ty, ovPaint)
    }
    if (att) {
        val flag = android.graphics.Paint().apply { color = AColor.rgb(224, 0, 0) }
        val fs = 6 * d
        // The square sits on the unrotated symbol's top left corner, 6 dp on a side.
        canvas.drawRect(dst.left, dst.top, dst.left + fs, dst.top + fs, flag)
    }
    if (name.isNotEmpty()) {
        val tx = (w - labelPaint.measureText(name)) / 2
        // The name's baseline falls one text size plus 2 dp below the symbol area.
        val ty = sz + labelPaint.textSize + 2 * d
        canvas.drawText(name, tx, ty, halo); canvas.drawText(name, tx, ty, labelPaint)
    }
    val icon = BitmapDrawable(context.resources, bitmap)
    iconCache[key] = icon
    // The anchor is the symbol's centre as a fraction of height, not the bitmap's middle: at
    // density 2 with an alert and a name, 36 / 108 = 0.33, so the symbol stays on the point and
    // the name hangs below.
    aprsAnchor[key] = cy / h   // anchor at the symbol's centre
    return icon to (cy / h)
}

/**
 * Keyed by colour and name only; with Labels off every such icon of one colour shares the
 * empty-name entry.
 */
private fun labelIcon(context: Context, name: String, colour: Int): BitmapDrawable {
    // Cached, so a redraw reuses every unchanged icon.
    val key = "$colour|$name"
    return iconCache[key] ?: makeLabelIcon(context, name, colour).also { iconCache[key] = it }
}

private fun makeLabelIcon(context: Context, name: String, colour: Int): BitmapDrawable {
    val d = context.resources.displayMetrics.density
    // Crisp label: dark text, white halo, bold. Stroke-only paint draws
    // the outline so the fill can go over the top of it.
    val labelPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12 * d; typeface = Typeface.DEFAULT_BOLD; color = AColor.BLACK
    }
    val halo = android.graphics.Paint(labelPaint).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 3f * d; color = AColor.WHITE
    }
    val r = 7 * d
    // Even with an empty name the icon is at least the dot's diameter plus 4 dp wide.
    val w = max(labelPaint.measureText(name) + 6 * d, r * 2 + 4 * d)
    val h = (labelPaint.textSize + (r * 2 + 4 * d) + 6 * d).toInt()
    val bitmap = android.graphics.Bitmap.createBitmap(w.toInt(), h,
                                                     android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val dot = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = colour }
    // The dot's centre is r + 2 dp from the top: at density 2 that is 18 of 68 pixels, about 0.26,
    // which is why callers anchor these icons at 0.25.
    canvas.drawCircle(w / 2f, r + 2 * d, r, dot)
    canvas.drawCircle(w / 2f, r + 2 * d, r, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        // The white ring is drawn over the filled dot so it shows against any base map.
        style = android.graphics.Paint.Style.STROKE; strokeWidth = 2f * d; color = AColor.WHITE })
    val tx = (w - labelPaint.measureText(name)) / 2
    val ty = r * 2 + 4 * d + labelPaint.textSize
    // The white halo stroke first, then the black fill over it.
    canvas.drawText(name, tx, ty, halo); canvas.drawText(name, tx, ty, labelPaint)
    return BitmapDrawable(context.resources, bitmap)
}

/** Small bordered label for ring and dispersion figures. */
private fun textIcon(context: Context, text: String, colour: Int): BitmapDrawable {
    // The "t|" prefix keeps these keys apart from labelIcon keys with the same colour and text.
    val key = "t|$colour|$text"
    return iconCache[key] ?: makeTextIcon(context, text, colour).also { iconCache[key] = it }
}

private fun makeTextIcon(context: Context, text: String, colour: Int): BitmapDrawable {
    val d = context.resources.displayMetrics.density
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11 * d; typeface = Typeface.DEFAULT_BOLD; color = colour
    }
    val w = paint.measureText(text) + 8 * d
    val h = paint.textSize + 6 * d
    // Two extra pixels leave room for the 1-pixel inset border on each side.
    val bitmap = android.graphics.Bitmap.createBitmap(w.toInt() + 2, h.toInt() + 2, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val rect = android.graphics.RectF(1f, 1f, w, h)
    canvas.drawRoundRect(rect, 3 * d, 3 * d,
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = AColor.WHITE })
    canvas.drawRoundRect(rect, 3 * d, 3 * d,
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.STROKE; strokeWidth = 1.2f * d; color = colour })
    // Text starts 4 dp inside the border, its baseline lifted 4 dp plus half the descent from the
    // box bottom.
    canvas.drawText(text, 1f + 4 * d, 1f + h - 4 * d - paint.descent() / 2, paint)
    return BitmapDrawable(context.resources, bitmap)
}

/**
 * One latitude band with two longitude bands, the second in negative longitudes past 180: (-41.3,
 * 174.8) and (-44.0, -176.5) are both inside, (-41.3, 180.0) is not.
 */
fun inNewZealand(lat: Double, lon: Double): Boolean =
    lat in -48.0..-33.5 && (lon in 165.5..179.0 || lon in -177.5..-175.5)

/**
 * Put the shown base map under the map view; its further layers go in
 * as tile overlays beneath everything else.
 */
private fun useMap(context: Context, map: MapView, maps: List<JSONObject>,
                   chosen: String, extra: MutableList<TilesOverlay>, inNz: Boolean) {
    // The previous map's extra layers come off first.
    for (o in extra) { map.overlays.remove(o); o.onDetach(map) }
    // The list is emptied so drawData and the next call start from only the new map's layers.
    extra.clear()

    // Uses the same resolution as the menu and dialog, so all three agree on which map is shown.
    val name = shownMapName(maps, chosen, inNz)
    val layers = mapSources(maps, name)
    // OpenStreetMap, or a map with no layers, uses MAPNIK as its only source.
    val source = layers.firstOrNull() ?: TileSourceFactory.MAPNIK
    // The provider is replaced only when the first source's name differs, so choosing the same
    // base keeps its current provider.
    if (map.tileProvider.tileSource.name() != source.name()) {
        map.tileProvider = SarTileProvider(context, source)
    }
    // With no layers there is nothing to add beneath the drawings; only the repaint is needed.
    if (layers.isEmpty()) { map.invalidate(); return }
    // Extra layers ride over the first.
    for (i in 1 until layers.size) {
        // Each extra layer gets its own provider; transparent loading colours keep unloaded tiles
        // from hiding the layer underneath.
        val over = TilesOverlay(SarTileProvider(context, layers[i]), context)
        over.setLoadingBackgroundColor(AColor.TRANSPARENT)
        over.setLoadingLineColor(AColor.TRANSPARENT)
        extra.add(over)
    }
    // Index 0 puts them under every drawing, since a data redraw may not follow at once.
    map.overlays.addAll(0, extra)   // underneath every other overlay
    map.invalidate()
}

package nz.torviro.app

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.osmdroid.api.IGeoPoint

/** The map's state kept across visits to the Map tab, and requests to show an area on it. */
object MapTarget {
    /** An area to fly to, e.g. a Task's search area. */
    class Area(val name: String, val north: Double, val east: Double, val south: Double, val west: Double)

    /** The last base-map list from the Server. */
    var maps: List<JSONObject>? = null
    /** Zoom and centre when the map was left; the first visit shows New Zealand. */
    var lastZoom = 6.0
    var lastCenter: IGeoPoint? = null
    /** The map has flown to the first own fix once. */
    var wentToMe = false
    val focus = MutableStateFlow<Area?>(null)
}

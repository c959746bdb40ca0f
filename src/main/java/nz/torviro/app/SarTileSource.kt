package nz.torviro.app

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * A layer of a base map the Server lists: its url has {z}, {x} and {y} in it, and is a full URL
 * or a path on the Server ("/...").
 */
class SarTileSource(name: String, minZoom: Int, maxZoom: Int, private val url: String) :
    OnlineTileSourceBase(name, minZoom, maxZoom, 256, ".png", arrayOf(url)) {

    override fun getTileURLString(index: Long): String = url
        .replace("{z}", MapTileIndex.getZoom(index).toString())
        .replace("{x}", MapTileIndex.getX(index).toString())
        .replace("{y}", MapTileIndex.getY(index).toString())
}

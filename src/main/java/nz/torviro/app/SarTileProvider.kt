package nz.torviro.app

import android.content.Context
import android.graphics.drawable.Drawable
import java.io.ByteArrayInputStream
import org.osmdroid.tileprovider.MapTileProviderArray
import org.osmdroid.tileprovider.modules.IFilesystemCache
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.modules.MapTileSqlCacheProvider
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver

/**
 * Map tiles: first from osmdroid's file cache (the one offline downloads fill; an expired tile
 * still shows while there is no connection), else fetched through [Api.tileBytes], so a Server
 * path carries the login, and kept in that cache.
 */
class SarTileProvider(context: Context, source: ITileSource) : MapTileProviderArray(source, null) {

    init {
        mTileProviderList.add(MapTileSqlCacheProvider(SimpleRegisterReceiver(context), source))
        mTileProviderList.add(Fetcher(source))
    }

    override fun getTileWriter(): IFilesystemCache = writer

    private class Fetcher(@Volatile private var source: ITileSource) : MapTileModuleProviderBase(4, 40) {
        override fun getName() = "TorviRo tiles"
        override fun getThreadGroupName() = "tiles"
        override fun getUsesDataConnection() = true
        override fun getMinimumZoomLevel() = source.minimumZoomLevel
        override fun getMaximumZoomLevel() = source.maximumZoomLevel
        override fun setTileSource(s: ITileSource) { source = s }

        override fun getTileLoader(): TileLoader = object : TileLoader() {
            override fun loadTile(index: Long): Drawable? {
                val src = source as? OnlineTileSourceBase ?: return null
                val bytes = try { SarApp.instance.api.tileBytes(src.getTileURLString(index)) } catch (_: Exception) { null }
                    ?: return null
                writer.saveFile(src, index, ByteArrayInputStream(bytes), System.currentTimeMillis() + KEEP_MS)
                return src.getDrawable(ByteArrayInputStream(bytes))
            }
        }
    }

    companion object {
        /** How long a fetched tile counts as fresh. */
        const val KEEP_MS = 7L * 24 * 3600 * 1000
        /** The tile cache, shared by every provider and the offline download. */
        val writer: IFilesystemCache by lazy { SqlTileWriter() }
    }
}

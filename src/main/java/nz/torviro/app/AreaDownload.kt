package nz.torviro.app

import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.modules.IFilesystemCache
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.MapTileIndex

// Offline maps: warms osmdroid's own file cache for a chosen area and zoom range.
object AreaDownload {

    class Progress(val done: Int, val total: Int, val failed: Int, val running: Boolean,
                   val name: String)

    /** Expiry given to downloaded tiles: a year. */
    const val KEEP_MS = 365L * 24 * 3600 * 1000
    /** The most tiles one download may cover. */
    const val MAX_TILES = 40_000

    private val _progress = MutableStateFlow<Progress?>(null)
    val progress: MutableStateFlow<Progress?> = _progress
    private var job: Job? = null
    /**
     * SupervisorJob keeps the scope usable for later downloads after one job fails or is
     * cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Every tile in a region across a zoom range, for a worker pool to walk. */
    fun tiles(box: BoundingBox, zMin: Int, zMax: Int): List<Long> =
        CacheManager.getTilesCoverage(box, zMin, zMax)

    /**
     * Queues every tile of each source within that source's zoom range and fetches them in the
     * background, skipping tiles already on disk.
     */
    fun start(app: SarApp, sources: List<SarTileSource>, writer: IFilesystemCache, tiles: List<Long>, name: String) {
        // Only one download runs at a time; a new start cancels the old one.
        stop()
        val queue = ConcurrentLinkedQueue<Pair<SarTileSource, Long>>()
        for (src in sources) {
            for (index in tiles) {
                val zoom = MapTileIndex.getZoom(index)
                // Out-of-range tiles are never queued, so total counts only fetchable tiles.
                if (zoom < src.minimumZoomLevel || zoom > src.maximumZoomLevel) continue
                queue.add(src to index)
            }
        }
        val total = queue.size
        val done = AtomicInteger(0)
        val failed = AtomicInteger(0)
        _progress.value = Progress(0, total, 0, true, name)
        app.log.i("Offline map: $name, $total tiles")

        // A pool of six workers pulling off one queue.
        job = scope.launch {
            val workers = (1..6).map { launch {
                while (isActive) {
                    // The concurrent queue hands each tile to exactly one worker. An empty queue
                    // ends the worker.
                    val (src, index) = queue.poll() ?: break
                    // Already on disk: no fetch needed.
                    if (!writer.exists(src, index)) {
                        // Any fetch error counts as a failure and the worker moves on.
                        val bytes = try { SarApp.instance.api.tileBytes(src.getTileURLString(index)) } catch (_: Exception) { null }
                        if (bytes != null) {
                            try { writer.saveFile(src, index, ByteArrayInputStream(bytes), System.currentTimeMillis() + KEEP_MS) }
                            catch (_: Exception) { failed.incrementAndGet() }
                        } else failed.incrementAndGet()
                    }
                    // Skipped and failed tiles count as done too, so done reaches total.
                    val n = done.incrementAndGet()
                    // Publishes every 25 tiles to limit updates. The last tile always publishes.
                    if (n % 25 == 0 || n == total) _progress.value = Progress(n, total, failed.get(), true, name)
                }
            } }
            // Waits for all workers so the final readout has settled counts.
            workers.forEach { it.join() }
            _progress.value = Progress(done.get(), total, failed.get(), false, name)
            app.log.i("Offline map: $name done, ${failed.get()} of $total tiles not fetched")
        }
    }

    /** Cancels a running download and marks its progress as stopped. Tiles already on disk stay there. */
    fun stop() {
        // Cancellation takes effect at the isActive check between tiles.
        job?.cancel(); job = null
        val p = _progress.value
        if (p != null && p.running) _progress.value = Progress(p.done, p.total, p.failed, false, p.name)
    }

    /** Forget the progress readout, so nothing stale gets shown again. */
    fun clear() { _progress.value = null }
}

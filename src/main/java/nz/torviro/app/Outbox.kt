package nz.torviro.app

import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Things the phone has entered that the server has not yet taken.
 *
 * A new subject or a message that could not be sent is kept on the phone
 * as a file, and sent again later.  An item keeps its request id, so every
 * retry is sent with the same id as the first attempt.
 *
 * The queue is for the operation it was made in.  Items belonging to some
 * other operation are counted, not sent.
 */
object Outbox {

    private val _waiting = MutableStateFlow(0)
    val waiting: StateFlow<Int> = _waiting

    /** Items kept on this phone that belong to another operation. */
    private val _heldOther = MutableStateFlow(0)
    val heldOther: StateFlow<Int> = _heldOther
    private val _heldOtherName = MutableStateFlow("")
    val heldOtherName: StateFlow<String> = _heldOtherName

    /** Why the last refused item was not taken; empty when there is none. */
    private val _problem = MutableStateFlow("")
    val problem: StateFlow<String> = _problem

    /** Set when the server has refused because no Operation is chosen. */
    private val _noOps = MutableStateFlow(false)
    val noOps: StateFlow<Boolean> = _noOps

    /** The outcome of [submit]: the server's answer, or null where the item
     *  was kept on the phone. */
    class Result(val answer: JSONObject? /* the server's answer, or null if kept */,
                 val queued: Boolean /* true if it was kept on the phone */,
                 val noOps: Boolean = false /* the server wanted an Operation chosen */)

    /** True when the server refused because no Operation is chosen. */
    private fun isNoOps(e: ApiException): Boolean =
        e.code == 409 && e.message.orEmpty().contains("No Operation", ignoreCase = true)

    private val lock = Any()   // guards the outbox files

    private fun dir(app: SarApp) = File(app.filesDir, "outbox").apply { mkdirs() }

    private fun opsOf(j: JSONObject) =
        OpsRef(j.optString("ops"), j.optString("opsId"), j.optString("opsServer"))

    /**
     * Gives null for a file that cannot be read or parsed, so callers skip it.
     */
    private fun read(f: File) = try { JSONObject(f.readText()) } catch (e: Exception) { null }

    /** Recount.  Items for some other operation are held and are not sent. */
    fun refresh(app: SarApp) {
        var current = 0
        var other = 0
        var name = ""
        // Items whose file does not parse are left out of both counts.
        for (f in dir(app).listFiles() ?: emptyArray()) {
            val j = read(f) ?: continue
            if (opsOf(j).isCurrent(app.prefs)) current++
            else { other++; if (name.isEmpty()) name = opsOf(j).name }
        }
        _waiting.value = current
        _heldOther.value = other
        _heldOtherName.value = name
        // With nothing waiting, a stale "no Operation" flag would keep the notice up, so it is
        // cleared.
        if (_waiting.value == 0) _noOps.value = false
    }

    /** The operation of every item kept on the phone. */
    fun heldFor(app: SarApp): List<OpsRef> = synchronized(lock) {
        (dir(app).listFiles() ?: emptyArray()).mapNotNull { f -> read(f)?.let { opsOf(it) } }
    }

    /** Delete everything kept for the Operation [r], without sending it.
     *  Returns how many items were deleted. */
    fun purge(app: SarApp, r: OpsRef): Int {
        var n = 0
        synchronized(lock) {
            for (f in dir(app).listFiles() ?: emptyArray()) {
                val j = read(f) ?: continue
                // Items saved with no Operation name are never purged, whatever [r] is.
                if (opsOf(j).name.isNotEmpty() && opsOf(j).sameAs(r)) { f.delete(); n++ }
            }
        }
        refresh(app)
        return n
    }

    /**
     * Send now if possible, otherwise keep it.
     * [title] names the item in messages about it.
     */
    fun submit(app: SarApp, kind: String, title: String, path: String, body: JSONObject): Result {
        // One id per item, saved with it, so every later retry from sendAll carries the same id as
        // this first attempt.
        val reqId = UUID.randomUUID().toString()
        val ops = OpsRef.current(app.prefs)
        try {
            val saved = app.api.post(path, body.toString(), reqId, ops)
            // A post that got through shows an Operation is chosen.
            _noOps.value = false
            return Result(saved, false)
        } catch (e: IOException) {
            save(app, reqId, kind, title, path, body, ops)
            app.log.i("Outbox: $kind kept to be sent later (${e.javaClass.simpleName})")
            return Result(null, true)
        } catch (e: ApiException) {
            // A conflict or a server error: keep it to be sent later.
            // Any other refusal goes to the caller.
            if (e.code != 409 && e.code < 500) throw e
            save(app, reqId, kind, title, path, body, ops)
            // Only a 409 whose message mentions "No Operation" counts. Other conflicts are just
            // kept.
            if (isNoOps(e)) _noOps.value = true
            return Result(null, true, noOps = isNoOps(e))
        }
    }

    private fun save(app: SarApp, id: String, kind: String, title: String,
                     path: String, body: JSONObject, ops: OpsRef) {
        val item = JSONObject()
            .put("id", id).put("kind", kind).put("title", title)
            .put("path", path).put("body", body)
            .put("ops", ops.name).put("opsId", ops.id).put("opsServer", ops.server)
        // Written to a file named so the files sort into the order they were made
        synchronized(lock) {
            File(dir(app), "${System.currentTimeMillis()}-$id.json").writeText(item.toString())
        }
        refresh(app)
    }

    /**
     * Send what can be sent, oldest first.  Items under a different operation
     * are left alone.  When one does not get through, it is left in place and
     * sending stops.  A message the server has refused outright is deleted and
     * reported through [problem].
     */
    fun sendAll(app: SarApp) {
        synchronized(lock) {
            // Names start with the time in milliseconds, so sorting by name sends the oldest
            // first. Two items made in the same millisecond are ordered by their id.
            val files = dir(app).listFiles()?.sortedBy { it.name } ?: emptyList()
            for (f in files) {
                val j = read(f)
                // A file that does not parse as JSON can never be sent, so it is deleted rather
                // than left in the folder.
                if (j == null) { f.delete(); continue }
                // Nothing for another operation is sent
                val ops = opsOf(j)
                if (!ops.isCurrent(app.prefs)) continue
                try {
                    // An item saved with no Operation name goes out under whatever Operation is
                    // current when it is sent.
                    app.api.post(j.getString("path"), j.getJSONObject("body").toString(),
                                 j.getString("id"), ops.takeIf { it.name.isNotEmpty() }
                                     ?: OpsRef.current(app.prefs))
                    _noOps.value = false
                    f.delete()
                    app.log.i("Outbox: ${j.optString("kind")} sent")
                    continue
                } catch (e: ApiException) {
                    // 401 is kept and stops sending, like 409 and 5xx. Any other refusal is
                    // dropped for good so it cannot block the items behind it.
                    if (e.code != 409 && e.code < 500 && e.code != 401) {
                        // Refused on its merits: drop it and say so
                        f.delete()
                        _problem.value = "${j.optString("kind")} \"${j.optString("title")}\" was not " +
                                         "taken: ${e.message}"
                        app.log.w("Outbox: ${j.optString("kind")} refused: ${e.code} ${e.message}")
                        continue
                    }
                    if (isNoOps(e)) _noOps.value = true
                } catch (e: Exception) {
                }
                // Reached on a connection error, 409, 401, 5xx or any other failure. The item
                // stays, and nothing newer is sent before it, so the order holds.
                break
            }
        }
        refresh(app)
    }


    /** The notice shown when [what] is kept on the phone instead of sent. */
    fun keptText(what: String, noOps: Boolean): String {
        val missing = OpsWatch.missing.value
        val different = OpsWatch.different.value
        // A different Operation outranks a missing one, which outranks no Operation chosen. Only
        // then is the connection blamed.
        return when {
            different.isNotEmpty() -> "$what is kept on the phone: the Operation of " +
                "that name on $different " +
                "is a different one, nothing is sent to it."
            missing.isNotEmpty() -> "$what is kept on the phone: $missing does " +
                "not have this Operation yet. It is sent as soon as it has."
            noOps -> "No Operation is chosen: ${what.replaceFirstChar { it.lowercase() }} is " +
                "kept on the phone, and sent when you choose one (tap the yellow bar)."
            else -> "No connection: ${what.replaceFirstChar { it.lowercase() }} is kept " +
                    "on the phone, and sent by itself when there is a connection."
        }
    }

    fun clearProblem() { _problem.value = "" }
}

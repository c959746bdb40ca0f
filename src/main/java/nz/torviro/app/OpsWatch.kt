package nz.torviro.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * What the App learns from the `/api/ops` call about the operations.
 *
 *  1. Is an operation the App holds data for still open? If not, the App
 *     deletes what it had left of that operation (pending changes, queued
 *     positions, cached data) and, for the selected one, forgets it.
 *  2. Is our operation still the one the server is on, or is the server
 *     serving another one?
 *
 * Two different situations, because they need different actions:
 *  - MISSING: the server is reachable, but our operation is not in it (yet).
 *    Nothing is moved.
 *  - DIFFERENT: the server is serving another operation that uses our
 *    operation's name.
 */
object OpsWatch {

    /** Operation that was just closed; "" = no news. */
    private val _closed = MutableStateFlow("")
    val closed: StateFlow<String> = _closed
    /** What was deleted for it locally: label for the message. */
    private val _deleted = MutableStateFlow("")
    val deleted: StateFlow<String> = _deleted

    /** We have an operation but the server does NOT include it (yet).
     *  Server if there is a problem, "" if all good. It does NOT move anything. */
    private val _missing = MutableStateFlow("")
    val missing: StateFlow<String> = _missing

    /** The server we are on is serving a DIFFERENT operation (same name, another id).
     *  Server if so, "" if all good. */
    private val _different = MutableStateFlow("")
    val different: StateFlow<String> = _different

    /**
     * Missing and different exclude each other: setting one clears the other, so observers never
     * see both.
     */
    fun setMissing(server: String) { _missing.value = server; _different.value = "" }
    fun setDifferent(server: String) { _different.value = server; _missing.value = "" }
    fun setHere() { _missing.value = ""; _different.value = "" }

    /** One call: closures of our operations and state of our operation on the server we are on. */
    fun check(app: SarApp) {
        // /api/ops returns the open operations AND which one the server is on.
        // Down or error: we do nothing.
        val j = try { app.api.ops() } catch (e: Exception) { return }
        // Without an ops array nothing is purged and every flow keeps its previous value.
        val open = j.optJSONArray("ops") ?: return
        val active = (0 until open.length()).mapNotNull { open.optJSONObject(it) }
        val server = app.api.currentServerKey()

        // a) Our operations that are no longer open on the server we are on: closed, delete them.
        for (r in held(app)) {
            // The selected operation is skipped here; sections c and d handle it, and forgetClosed
            // also clears the selection.
            if (r.isCurrent(app.prefs)) continue
            // Another id under the same name is another operation (sameAs).
            if (findActive(active, r)
                    ?.let { r.sameAs(OpsRef(it.optString("name"), it.optString("opsId"), r.server)) } == true) continue
            // Refs with no server or another server may still be open elsewhere, so only those
            // recorded on this server are purged.
            if (r.server.isEmpty() || r.server != server) continue
            val what = purge(app, r)
            if (what.isNotEmpty()) {
                app.log.w("Operation ${r.name} was closed: what the App kept for it is deleted ($what)")
                _closed.value = r.name
                _deleted.value = what
            }
        }

        // Read once so the check before forgetClosed can tell whether the selection changed
        // meanwhile.
        val sel = app.prefs.ops
        // b) There is no selected operation: nothing of the active operation.
        if (sel.isEmpty()) { setHere(); return }

        // c) Presence and absence: is our operation on the server we are on?
        val m = findActive(active, OpsRef.current(app.prefs))
        if (m != null) {
            // SAME name but DIFFERENT operation: the server we are on is serving a different one.
            val activeId = m.optString("opsId")
            // Only a disagreement between two known ids counts; an empty id on either side is
            // treated as the same operation.
            if (app.prefs.opsId.isNotEmpty() && activeId.isNotEmpty() && activeId != app.prefs.opsId) {
                if (_different.value.isEmpty())
                    app.log.w("Operation $sel on ${app.api.lastServer} is a different one")
                setDifferent(app.api.lastServer)
                return
            }
            // same operation: if the server is on another one, rejoin ours
            val cur = j.optString("current").equals(sel, true)
            if (!cur) {
                // A 409 is treated as a different operation; any other failure leaves both flags
                // unchanged.
                try { app.api.rejoin() }
                catch (e: ApiException) { if (e.code == 409) setDifferent(app.api.lastServer) ; return }
                catch (e: Exception) { return }   // down: the next check retries
            }
            setHere()
            return
        }
        // m == null: our operation is not in the server we are on. If it belongs to
        // another server, it may still be reached there: do not move anything.
        if (app.prefs.opsServer.isNotEmpty() && app.prefs.opsServer != server) {
            if (_missing.value.isEmpty())
                app.log.i("Operation $sel is not on ${app.api.lastServer} (yet): kept")
            setMissing(app.api.lastServer)
            return
        }
        // d) Our operation was on this very server and is no longer open.
        // Only act if the selection has not changed in the meantime.
        if (app.prefs.ops != sel) return
        forgetClosed(app, sel, app.prefs.opsId)
    }

    /** The entry for the operation in the <ops> list (match by name), or null. */
    private fun findActive(active: List<JSONObject>, r: OpsRef): JSONObject? {
        // First name match wins, ignoring case; the id is compared by the caller.
        for (o in active) if (o.optString("name").equals(r.name, true)) return o
        return null
    }

    /** We forget the CLOSED operation <name>/<id>: we delete what the App had for
     *  IT, clear the selection and warn. */
    fun forgetClosed(app: SarApp, name: String, id: String) {
        // Purged before the prefs are cleared, because the ref takes its server from opsServer.
        val what = purge(app, OpsRef(name, id, app.prefs.opsServer))
        app.prefs.ops = ""; app.prefs.opsId = ""; app.prefs.opsServer = ""
        app.prefs.opsComms = false; setHere()
        app.log.w("Operation $name was closed: forgotten" + (if (what.isNotEmpty()) ", what the App kept for it deleted ($what)" else ""))
        _closed.value = name; _deleted.value = what
    }

    /** References to operations of the App's own data: changes
     *  (Outbox) and positions (Queue), without empty names and without
     *  references that match one already listed. */
    private fun held(app: SarApp): List<OpsRef> {
        val refs = mutableListOf<OpsRef>()
        for (r in Outbox.heldFor(app) + app.queue.heldFor()) {
            // sameAs lets an empty id match any id, so the first ref listed wins: Outbox entries
            // come before queue entries.
            if (r.name.isNotEmpty() && refs.none { it.sameAs(r) }) refs.add(r)
        }
        return refs
    }

    /** Deletes (outbox + queue + cache) ONLY what belongs to that
     *  operation (match by name+id, see [OpsRef.sameAs]).
     *  Returns a summary for the message. */
    private fun purge(app: SarApp, r: OpsRef): String {
        val changes = Outbox.purge(app, r)
        val positions = app.queue.purge(r)
        // The cache is cleared by name alone, whatever the id.
        Cache.clearOps(app, r.name)
        Tracking.state.value = Tracking.state.value.copy(queued = app.queue.count())
        val parts = buildList {
            if (changes > 0) add("$changes change(s)")
            if (positions > 0) add("$positions position(s)")
        }
        // E.g. 3 changes and 2 positions give "3 change(s) and 2 position(s)"; nothing deleted
        // gives "".
        return parts.joinToString(" and ")
    }

    /** Clears the closed-operation message. */
    fun clear() { _closed.value = ""; _deleted.value = "" }
}

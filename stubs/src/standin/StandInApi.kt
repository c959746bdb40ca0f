// Stand-in of the TorviRo Server's App API, for tests and runs (not the real server): the JSON
// calls. Each answer is computed from the World and from what the App sent.
package standin

import com.sun.net.httpserver.Headers
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

internal class Call(val method: String, val path: String, val query: Map<String, String>,
                    val headers: Headers, val body: JSONObject)

private fun ok() = JSONObject().put("ok", true)

/** The HTTP code and JSON body for one call; the caller holds the World's monitor. */
internal fun World.answer(c: Call): Pair<Int, JSONObject> = try {
    when ("${c.method} ${c.path}") {
        "POST /api/login" -> 200 to login(c.body)
        "POST /api/invite" -> 200 to invite(c.body)
        "GET /api/version" -> 200 to copy(version)
        else -> {
            val s = session(c.headers)
            // A POST sent again with the same X-Request-Id gets its first answer, and is not done twice.
            val rid = if (c.method == "POST") c.headers.getFirst("X-Request-Id").orEmpty() else ""
            val key = "${s.group.id}/${s.login.login.lowercase()}/$rid"
            answered[key]?.takeIf { rid.isNotEmpty() }?.let { return it.first to copy(it.second) }
            val a = 200 to route(s, c)
            if (rid.isNotEmpty()) answered[key] = a.first to copy(a.second)
            a
        }
    }
} catch (e: ApiError) {
    e.code to JSONObject().put("error", e.message)
}

internal fun World.session(h: Headers): Session {
    val auth = h.getFirst("Authorization").orEmpty()
    return (if (auth.startsWith("Bearer ")) sessions[auth.substring(7).trim()] else null)
        ?: throw ApiError(401, "Please log in again.")
}

private fun World.route(s: Session, c: Call): JSONObject = when ("${c.method} ${c.path}") {
    "POST /api/logout" -> {
        sessions.remove(s.token); endStreams { it === s }; ok()
    }
    "GET /api/ops" -> JSONObject().put("ops", JSONArray().apply {
            for (o in s.group.ops) if (o.open)
                put(JSONObject().put("name", o.name).put("opsId", o.opsId).put("details", o.details).put("comms", o.comms))
        }).put("current", s.ops?.name ?: "").put("comms", s.ops?.comms ?: false)
    "POST /api/ops" -> chooseOps(s, c.body)
    "POST /api/positions" -> {
        val o = opsFor(s, c.headers)
        JSONObject().put("accepted", objs(c.body.optJSONArray("positions")).count { addPosition(o, s.login.login, it) })
    }
    "GET /api/map" -> map(opsFor(s, c.headers))
    "GET /api/maps" -> JSONObject().put("bases", copy(bases))
    "GET /api/log" -> log(s, opsFor(s, c.headers))
    "POST /api/log" -> {
        val o = opsFor(s, c.headers)
        val summary = c.body.optString("summary").trim()
        if (summary.isEmpty()) throw ApiError(400, "A summary is needed")
        val id = addLog(o, s.login.callsign.ifEmpty { s.login.fullName }, "Base", summary, c.body.optString("text"),
            c.body.optBoolean("priority"), s.login.login, lat = c.body.optDouble("lat"), lon = c.body.optDouble("lon"))
        ok().put("id", id)
    }
    "GET /api/messages" -> messages(s, c.query["since"]?.toLongOrNull() ?: 0L)
    "POST /api/messages" -> sendMessage(s, c)
    "POST /api/clue" -> clue(s, opsFor(s, c.headers), c.body)
    "GET /api/tasks" -> tasks(s, opsFor(s, c.headers))
    "GET /api/status" -> status(s.login)
    "POST /api/status" -> setStatus(s.login, c.body)
    "POST /api/callsign" -> {
        val call = c.body.optString("hamCallsign").trim()
        when {
            call.isEmpty() -> { s.login.ham = ""; ok().put("ham", false).put("callsign", s.login.made) }
            HAM.matches(call) -> { s.login.ham = call; ok().put("ham", true).put("callsign", call) }
            else -> JSONObject().put("ok", false).put("error", "Not a radio amateur callsign: $call")
        }
    }
    "POST /api/applog" -> {
        appLogs.add(JSONObject().put("group", s.group.id).put("login", s.login.login)
            .put("time", System.currentTimeMillis()).put("log", c.body.optString("log")).put("note", c.body.optString("note")))
        ok()
    }
    "GET /api/state" -> JSONObject().put("group", s.group.id).put("ops", s.ops?.name ?: "").put("words", copy(s.group.words))
    "POST /api/pair" -> pair(s, c.body.optString("code").filter { it.isDigit() })
    "POST /api/pairrequest" -> {
        if (c.body.optBoolean("cancel")) s.login.pairState = "none"
        else { s.login.pairState = "waiting"; s.login.pairUntil = System.currentTimeMillis() + TEN_MINUTES }
        ok()
    }
    "GET /api/pairrequest" -> {
        val st = pairState(s.login)
        val j = JSONObject().put("state", st)
        if (st == "paired") j.put("server", serverName).put("group", s.group.id).put("login", s.login.login).put("secret", s.login.secret)
        j
    }
    "POST /api/pairstatus" -> JSONObject().put("paired", pairedWith(s.group, c.body) != null)
    "POST /api/unpair" -> {
        val l = pairedWith(s.group, c.body)
        l?.secret = null
        JSONObject().put("removed", l != null)
    }
    else -> throw ApiError(404, "No such call: ${c.method} ${c.path}")
}

private fun World.login(b: JSONObject): JSONObject {
    val g = group(b.optInt("group", -1)) ?: throw ApiError(401, "invalid GroupID")
    val l = g.login(b.optString("login").trim())?.takeIf { it.password == b.optString("password") }
        ?: throw ApiError(401, "invalid login")
    val ham = b.optString("hamCallsign").trim()
    if (HAM.matches(ham)) l.ham = ham
    val token = randomHex(20)
    sessions[token] = Session(token, g, l, null)
    return JSONObject().put("token", token).put("fullName", l.fullName).put("callsign", l.callsign).put("level", l.level)
}

private fun World.invite(b: JSONObject): JSONObject {
    val g = group(b.optInt("group", -1)) ?: throw ApiError(401, "invalid GroupID")
    fun norm(s: String) = s.filter { it.isLetterOrDigit() }.lowercase()
    val code = norm(b.optString("code"))
    val inv = g.invitations.firstOrNull { !it.optBoolean("used") && code.isNotEmpty() && norm(it.optString("code")) == code }
        ?: throw ApiError(401, "invalid invitation code")
    inv.put("used", true)
    val name = inv.optString("name", "New member")
    val base = norm(name).ifEmpty { "member" }
    val login = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { g.login(it) == null }
    val made = generateSequence(g.logins.size + 1) { it + 1 }.map { g.prefix + "%02d".format(it) }
        .first { m -> g.logins.none { it.made == m } }
    val password = randomWord(12)
    g.logins.add(Login(login, password, name, made, 0, null))
    return JSONObject().put("login", login).put("password", password).put("name", name)
}

private fun World.chooseOps(s: Session, b: JSONObject): JSONObject {
    val name = b.optString("ops").trim()
    if (name.isEmpty()) { s.ops = null; return ok() }
    val o = s.group.openOps(name) ?: throw ApiError(404, "Operation $name is not open")
    val id = b.optString("opsId")
    if (id.isNotEmpty() && id != o.opsId) throw ApiError(409, "Operation $name here is a different one")
    s.ops = o
    return JSONObject().put("currentId", o.opsId).put("comms", o.comms)
}

/** The Operation a call is for: named by X-Ops (and X-Ops-Id), else the session's. */
private fun World.opsFor(s: Session, h: Headers, named: String = ""): Ops {
    val name = named.ifEmpty { URLDecoder.decode(h.getFirst("X-Ops").orEmpty(), "UTF-8").trim() }
    if (name.isEmpty()) return s.ops ?: throw ApiError(409, "No Operation chosen")
    val o = s.group.openOps(name) ?: throw ApiError(404, "Operation $name is not open")
    val id = if (named.isEmpty()) h.getFirst("X-Ops-Id").orEmpty() else ""
    if (id.isNotEmpty() && id != o.opsId) throw ApiError(409, "Operation $name here is a different one")
    return o
}

private fun World.map(o: Ops): JSONObject {
    val tracks = JSONArray()
    for ((login, list) in o.positions) if (list.isNotEmpty()) {
        val p = JSONArray()
        for (q in list) p.put(JSONArray().put(q.getDouble("lat")).put(q.getDouble("lon")))
        val colour = World.TRACK_COLOURS[Math.floorMod(login.lowercase().hashCode(), World.TRACK_COLOURS.size)]
        tracks.put(JSONObject().put("n", o.group.login(login)?.callsign ?: login).put("c", colour).put("p", p))
    }
    val objects = JSONArray()
    for (k in o.clues) objects.put(JSONObject().put("n", k.getString("name")).put("lat", k.getDouble("lat"))
        .put("lon", k.getDouble("lon")).put("i", o.seed.optInt("clueSymbol", -1)).put("o", "").put("r", 0).put("at", ""))
    for (x in objs(o.seed.optJSONArray("objects"))) objects.put(copy(x))
    return JSONObject().put("tracks", tracks).put("objects", objects).put("shapes", copy(o.seed.optJSONArray("shapes")))
        .put("rings", copy(o.seed.optJSONArray("rings"))).put("teams", copy(o.seed.optJSONArray("teams")))
}

private fun World.log(s: Session, o: Ops): JSONObject {
    val items = JSONArray()
    for (e in o.log.sortedWith(compareByDescending<JSONObject> { it.getLong("time") }.thenByDescending { it.getString("id").toLong() }))
        items.put(JSONObject().put("id", e.getString("id")).put("time", iso(e.getLong("time")))
            .put("dir", "${e.getString("from")} → ${e.getString("to")}").put("summary", e.getString("summary"))
            .put("text", e.getString("text")).put("forMe", forMe(s.login, e.getString("to")))
            .put("fromMe", e.getString("by").equals(s.login.login, true)).put("priority", e.getBoolean("priority")))
    return JSONObject().put("items", items)
}

private fun World.messages(s: Session, since: Long): JSONObject {
    val me = s.login.login
    val ops = s.ops
    val items = JSONArray()
    for (m in messages) {
        if (m.getInt("groupId") != s.group.id || m.getLong("time") <= since) continue
        val mine = if (m.getBoolean("group"))
            ops != null && m.getString("ops").equals(ops.name, true) && m.getString("opsId").let { it.isEmpty() || it == ops.opsId }
        else m.getString("to").equals(me, true) || m.getString("from").equals(me, true)
        if (mine) items.put(JSONObject().put("id", m.getString("id")).put("time", m.getLong("time"))
            .put("from", m.getString("from")).put("to", m.getString("to")).put("group", m.getBoolean("group"))
            .put("text", m.getString("text")).put("ops", m.getString("ops")))
    }
    return JSONObject().put("items", items).put("now", System.currentTimeMillis())
}

private fun World.sendMessage(s: Session, c: Call): JSONObject {
    val b = c.body
    val text = b.optString("text").trim()
    if (text.isEmpty()) throw ApiError(400, "A text is needed")
    val id = if (b.optBoolean("group")) {
        val o = opsFor(s, c.headers, b.optString("ops").trim())
        addMessage(s.group, s.login.login, "", true, text, o.name, o.opsId, System.currentTimeMillis())
    } else {
        val to = s.group.login(b.optString("to").trim()) ?: throw ApiError(404, "No login ${b.optString("to")}")
        addMessage(s.group, s.login.login, to.login, false, text, b.optString("ops"), "", System.currentTimeMillis())
    }
    return ok().put("id", id)
}

private fun inArea(a: JSONObject, lat: Double, lon: Double) =
    lat <= a.optDouble("north") && lat >= a.optDouble("south") && lon <= a.optDouble("east") && lon >= a.optDouble("west")

private fun World.clue(s: Session, o: Ops, b: JSONObject): JSONObject {
    val lat = b.optDouble("lat"); val lon = b.optDouble("lon")
    if (lat.isNaN() || lon.isNaN()) throw ApiError(400, "A position is needed")
    val name = b.optString("name").trim().ifEmpty { "Clue ${o.clues.size + 1}" }
    val k = JSONObject().put("name", name).put("info", b.optString("info")).put("lat", lat).put("lon", lon)
        .put("alt", b.optDouble("alt", 0.0)).put("by", s.login.login).put("time", System.currentTimeMillis())
    if (b.has("photo")) k.put("photo", b.optString("photo"))
    if (b.has("mini")) k.put("mini", b.optString("mini"))
    o.clues.add(k)
    val inside = o.tasks.any { t -> t.optJSONObject("area")?.let { inArea(it, lat, lon) } == true }
    return ok().put("name", name).put("warning", if (inside) "" else "Not inside any Task's search area.")
}

private fun World.tasks(s: Session, o: Ops): JSONObject {
    val team = s.login.team
    val onlyMine = s.group.onlyMine
    val items = JSONArray()
    for (t in o.tasks) {
        val tteam = t.optString("team")
        val mine = team.isNotEmpty() && tteam.equals(team, true)
        if (onlyMine && s.login.level < 20 && !mine) continue
        val j = JSONObject().put("id", t.getString("id")).put("taskId", t.optString("taskId")).put("name", t.optString("name"))
            .put("status", t.optString("status")).put("team", tteam).put("mine", mine).put("priority", t.optBoolean("priority"))
            .put("color", t.optString("color")).put("type", t.optString("type")).put("desc", t.optString("desc"))
            .put("files", t.optJSONArray("files")?.length() ?: 0)
        t.optJSONObject("area")?.let { j.put("area", copy(it)) }
        items.put(j)
    }
    return JSONObject().put("items", items).put("team", team).put("onlyMine", onlyMine)
}

private fun World.setStatus(l: Login, b: JSONObject): JSONObject {
    val p = l.person ?: throw ApiError(404, "Your login is not linked to a person")
    if (b.has("availability")) {
        val a = b.optString("availability")
        if (a != "available" && a != "unavailable") throw ApiError(400, "Unknown availability: $a")
        p.availability = a
        return ok()
    }
    val st = b.optString("status")
    if (st !in World.STATUS) throw ApiError(400, "Unknown status: $st")
    if (p.team.isNotEmpty()) throw ApiError(403, "In a Team: the status is set in Team Setup")
    p.status = st
    p.comment = b.optString("comment").trim()
    return ok()
}

private fun World.pair(s: Session, code: String): JSONObject {
    val now = System.currentTimeMillis()
    val pc = pairCodes.firstOrNull {
        it.code == code && !it.used && it.until > now && it.group == s.group.id && it.login.equals(s.login.login, true)
    } ?: throw ApiError(404, "Invalid or expired pairing code")
    pc.used = true
    s.login.secret = randomHex(20)
    return JSONObject().put("server", serverName).put("group", s.group.id).put("login", s.login.login).put("secret", s.login.secret)
}

/** The login named in {login, check} when its secret's check matches, else null. */
private fun pairedWith(g: Group, b: JSONObject): Login? {
    val l = g.login(b.optString("login").trim()) ?: return null
    val secret = l.secret ?: return null
    return l.takeIf { checkOf(secret) == b.optString("check").trim().lowercase() }
}

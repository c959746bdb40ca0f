// Stand-in of the TorviRo Server's App API, for tests and runs (not the real server): its data,
// read from the seed and kept in memory.
package standin

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** An answer other than 200: the HTTP code and the text of {"error": ...}. */
internal class ApiError(val code: Int, message: String) : Exception(message)

internal class Person(var team: String, var availability: String, var status: String, var comment: String)

internal class Login(val login: String, val password: String, val fullName: String, val made: String,
                     val level: Int, val person: Person?) {
    var ham = ""                  // the radio amateur callsign, "" when none
    var secret: String? = null    // the paired login-code secret (40 hex)
    var pairState = "none"        // the pairing request: none, waiting, paired, refused
    var pairUntil = 0L
    val callsign get() = ham.ifEmpty { made }
    val team get() = person?.team ?: ""
}

internal class Ops(val group: Group, var name: String, var opsId: String, var details: String,
                   var comms: Boolean, val seed: JSONObject) {
    var open = true
    val positions = LinkedHashMap<String, MutableList<JSONObject>>()   // by login
    val clues = ArrayList<JSONObject>()
    val log = ArrayList<JSONObject>()
    val tasks get() = objs(seed.optJSONArray("tasks"))
}

internal class Group(val id: Int, val onlyMine: Boolean, val words: JSONObject, val prefix: String) {
    val logins = ArrayList<Login>()
    val invitations = ArrayList<JSONObject>()   // {code, name, used}
    val ops = ArrayList<Ops>()
    fun login(name: String) = logins.firstOrNull { it.login.equals(name, true) }
    fun openOps(name: String) = ops.firstOrNull { it.open && it.name.equals(name, true) }
}

internal class Session(val token: String, val group: Group, val login: Login, var ops: Ops?)

internal class PairCode(val group: Int, val login: String, val code: String, val until: Long) { var used = false }

/** One open event stream; END in its queue ends it. */
internal class Stream(val session: Session) { val q = LinkedBlockingQueue<String>() }

internal const val END = "\u0000end"
internal const val TEN_MINUTES = 10 * 60_000L
internal val HAM = Regex("^[A-Z0-9]{3,6}(-([1-9]|1[0-5]))?$")

internal fun objs(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

internal fun copy(o: JSONObject) = JSONObject(o.toString())
internal fun copy(a: JSONArray?) = if (a == null) JSONArray() else JSONArray(a.toString())

internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
internal fun parseTime(s: String): Long? = try { Instant.parse(s).toEpochMilli() } catch (e: Exception) { null }

private val random = SecureRandom()
internal fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
internal fun randomDigits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
internal fun randomWord(n: Int) = (1..n).map { "abcdefghjkmnpqrstuvwxyz23456789"[random.nextInt(31)] }.joinToString("")

/** SHA-256 hex of the lowercased secret: what pushes and pairing checks carry. */
internal fun checkOf(secretHex: String): String =
    MessageDigest.getInstance("SHA-256").digest(secretHex.lowercase().toByteArray())
        .joinToString("") { "%02x".format(it) }

/** RFC 6238 TOTP: HmacSHA1 over the hex secret, 30 s steps, 6 digits. */
internal fun totp(secretHex: String, timeMs: Long): String {
    val key = secretHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    var counter = timeMs / 1000 / 30
    val msg = ByteArray(8)
    for (i in 7 downTo 0) { msg[i] = (counter and 0xFF).toByte(); counter = counter shr 8 }
    val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(msg)
    val o = h[h.size - 1].toInt() and 0xF
    val bin = ((h[o].toInt() and 0x7F) shl 24) or ((h[o + 1].toInt() and 0xFF) shl 16) or
        ((h[o + 2].toInt() and 0xFF) shl 8) or (h[o + 3].toInt() and 0xFF)
    return "%06d".format(bin % 1_000_000)
}

/** Everything the stand-in knows; callers hold its monitor while they read or change it. */
internal class World(seedFile: File) {
    val dir: File = seedFile.absoluteFile.parentFile
    private val seed = JSONObject(seedFile.readText())
    val serverName: String = seed.optString("server", "TorviRo stand-in")
    var version: JSONObject = copy(seed.optJSONObject("version") ?: JSONObject().put("latestCode", 1))
    val bases: JSONArray = copy(seed.optJSONArray("bases"))
    val groups = ArrayList<Group>()
    val sessions = HashMap<String, Session>()
    val pairCodes = ArrayList<PairCode>()
    val messages = ArrayList<JSONObject>()
    val appLogs = ArrayList<JSONObject>()
    val answered = HashMap<String, Pair<Int, JSONObject>>()   // X-Request-Id → first answer
    val streams = CopyOnWriteArrayList<Stream>()
    private var lastId = 1000L

    fun nextId() = (++lastId).toString()

    init {
        for (g in objs(seed.optJSONArray("groups"))) {
            val group = Group(g.getInt("group"), g.optBoolean("onlyMine"), g.optJSONObject("words") ?: JSONObject(),
                g.optString("callsignPrefix", "TRV"))
            groups.add(group)
            for (l in objs(g.optJSONArray("logins"))) {
                val p = l.optJSONObject("person")?.let {
                    Person(it.optString("team"), it.optString("availability"), it.optString("status"), it.optString("comment"))
                }
                group.logins.add(Login(l.getString("login"), l.getString("password"), l.optString("fullName"),
                    l.optString("callsign"), l.optInt("level"), p))
            }
            for (i in objs(g.optJSONArray("invitations"))) group.invitations.add(copy(i).put("used", false))
            for (m in objs(g.optJSONArray("messages")))
                addMessage(group, m.optString("from"), m.optString("to"), m.optBoolean("group"), m.optString("text"),
                    m.optString("ops"), "", parseTime(m.optString("time")) ?: System.currentTimeMillis())
            for (o in objs(g.optJSONArray("ops"))) {
                val ops = Ops(group, o.getString("name"), o.getString("opsId"), o.optString("details"), o.optBoolean("comms"), o)
                group.ops.add(ops)
                for (e in objs(o.optJSONArray("log")))
                    addLog(ops, e.optString("from"), e.optString("to"), e.optString("summary"), e.optString("text"),
                        e.optBoolean("priority"), "", parseTime(e.optString("time")) ?: System.currentTimeMillis())
                for (p in objs(o.optJSONArray("positions"))) addPosition(ops, p.getString("login"), p)
            }
        }
    }

    fun group(id: Int) = groups.firstOrNull { it.id == id }
    fun groupOf(id: Int) = group(id) ?: throw IllegalArgumentException("No group $id in the seed")
    fun loginOf(group: Int, login: String) =
        groupOf(group).login(login) ?: throw IllegalArgumentException("No login $login in group $group")
    /** The open Operation of that name, else the last one of that name. */
    fun opsNamed(name: String) = groups.flatMap { it.ops }.let { all ->
        all.firstOrNull { it.open && it.name.equals(name, true) } ?: all.lastOrNull { it.name.equals(name, true) }
    } ?: throw IllegalArgumentException("No Operation $name")

    fun addMessage(g: Group, from: String, to: String, group: Boolean, text: String, ops: String, opsId: String, time: Long): String {
        val id = nextId()
        messages.add(JSONObject().put("id", id).put("time", time).put("from", from).put("to", to).put("group", group)
            .put("text", text).put("ops", ops).put("opsId", opsId).put("groupId", g.id))
        return id
    }

    /** A Log entry; [by] is the login that wrote it ("" for the web site). "log" goes to those it is for. */
    fun addLog(o: Ops, from: String, to: String, summary: String, text: String, priority: Boolean, by: String,
               time: Long = System.currentTimeMillis(), lat: Double = Double.NaN, lon: Double = Double.NaN): String {
        val id = nextId()
        val e = JSONObject().put("id", id).put("time", time).put("from", from).put("to", to).put("summary", summary)
            .put("text", text).put("priority", priority).put("by", by)
        if (!lat.isNaN() && !lon.isNaN()) e.put("lat", lat).put("lon", lon)
        o.log.add(e)
        push(o.group, "log") { forMe(it, to) }
        return id
    }

    fun forMe(l: Login, to: String) = l.login.equals(to, true) || (l.team.isNotEmpty() && l.team.equals(to, true))

    /** Stores one position; false when it has no usable time or place. A repeated time is kept once. */
    fun addPosition(o: Ops, login: String, p: JSONObject): Boolean {
        val t = parseTime(p.optString("time")) ?: return false
        val lat = p.optDouble("lat"); val lon = p.optDouble("lon")
        if (lat.isNaN() || lon.isNaN() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return false
        val list = o.positions.getOrPut(login) { ArrayList() }
        if (list.none { parseTime(it.getString("time")) == t }) {
            list.add(JSONObject().put("time", iso(t)).put("lat", lat).put("lon", lon).put("alt", p.optDouble("alt", 0.0))
                .put("speed", p.optDouble("speed", 0.0)).put("course", p.optDouble("course", 0.0)).put("acc", p.optDouble("acc", 0.0)))
            list.sortBy { parseTime(it.getString("time")) }
        }
        return true
    }

    fun push(g: Group, topic: String, to: (Login) -> Boolean = { true }) {
        for (s in streams) if (s.session.group === g && to(s.session.login)) s.q.add(topic)
    }

    fun endStreams(which: (Session) -> Boolean) { for (s in streams) if (which(s.session)) s.q.add(END) }

    /** The /api/status answer for a login. */
    fun status(l: Login): JSONObject {
        val p = l.person ?: return JSONObject().put("person", false)
        val label = STATUS[p.status]
        return JSONObject().put("person", true).put("availability", p.availability).put("status", p.status)
            .put("comment", p.comment).put("color", label?.second ?: "").put("text", label?.first ?: "")
            .put("team", p.team).put("canSet", p.team.isEmpty())
    }

    /** The state of a login's pairing request, with a waiting one expired after 10 minutes. */
    fun pairState(l: Login): String {
        if (l.pairState == "waiting" && System.currentTimeMillis() > l.pairUntil) l.pairState = "none"
        if (l.pairState == "paired" && l.secret == null) l.pairState = "none"
        return l.pairState
    }

    companion object {
        val STATUS = mapOf("enroute" to ("En route" to "#fb8c00"), "arrived" to ("Arrived" to "#1e88e5"),
            "available" to ("Available" to "#43a047"), "departed" to ("Departed" to "#8e24aa"),
            "unavailable" to ("Unavailable" to "#e53935"))
        val TRACK_COLOURS = listOf("#e53935", "#1e88e5", "#43a047", "#fb8c00", "#8e24aa", "#00897b", "#6d4c41")
    }
}

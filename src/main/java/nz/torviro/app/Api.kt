package nz.torviro.app

import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.IOException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for the TorviRo Server's App API. It calls the Server that ServerFinder picks:
 * the Master, or a local Server whose self-signed certificate is pinned on first use.
 */
class Api(private val prefs: Prefs, private val servers: ServerFinder, private val log: AppLog) {

    private val base = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS).build()

    // One client per Server key and network.
    private val clients = HashMap<String, OkHttpClient>()

    private fun client(t: ServerFinder.Target): OkHttpClient = synchronized(clients) {
        // The cache key joins the Server key and the network, e.g. "k|" when there is no network.
        // The same Server reached over two networks gets two clients, because the socket factory
        // binds to one network.
        clients.getOrPut(t.key + "|" + (t.network?.toString() ?: "")) {
            // newBuilder shares base's connection pool and dispatcher, and keeps base's timeouts
            // for the Master.
            if (!t.isLocal) base.newBuilder().build()
            else {
                // A local Server's self-signed certificate: the first one seen is
                // remembered (trust on first use) and must stay the same. A
                // different one is refused and reported through CertWatch, so
                // the question can be asked on the screen.
                val pinKey = t.key.removePrefix("local:")
                val name = t.name
                val trust = object : X509TrustManager {
                    override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
                        if (chain.isNullOrEmpty()) throw CertificateException("No certificate")
                        // Only the leaf certificate, chain[0], is compared. Its DER encoding is
                        // hashed with SHA-256 and written as 64 lowercase hex characters; the rest
                        // of the chain plays no part.
                        val fp = java.security.MessageDigest.getInstance("SHA-256")
                            .digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
                        // The pin is read on every handshake, not once per client. A pin changed
                        // from the screen applies at the next handshake without building a new
                        // client.
                        val saved = prefs.pin(pinKey)
                        when {
                            saved.isEmpty() -> {
                                prefs.setPin(pinKey, fp)
                                log.i("Local Server $pinKey: its certificate is trusted from now on")
                            }
                            saved == fp -> Unit
                            else -> {
                                // logged once per new certificate; the question on
                                // the screen is always updated
                                if (CertWatch.changed.value?.newFp != fp)
                                    log.w("Local Server $pinKey: a different certificate, refused (asked on screen)")
                                CertWatch.changed.value = CertChange(pinKey, name, saved, fp)
                                throw CertificateException(
                                    "The local Server's certificate has " +
                                        "changed: see the question on the screen")
                            }
                        }
                    }
                    // This is only a client, so client certificates are never accepted.
                    override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
                        throw CertificateException("Not used")
                    }
                    // No issuers are offered, since the pin decides instead.
                    override fun getAcceptedIssuers() = arrayOf<java.security.cert.X509Certificate>()
                }
                // This trust manager is the only one in the context, so no system CA is consulted
                // for a local Server: the pin alone decides.
                val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
                // Short timeouts: four seconds to know if a local Server is listening.
                base.newBuilder()
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .sslSocketFactory(ctx.socketFactory, trust)
                    .hostnameVerifier { _, _ -> true }   // the pinned certificate is checked instead
                    .also { b -> t.network?.let { b.socketFactory(it.socketFactory) } }
                    .build()
            }
        }
    }

    /**
     * Set before each call, so it names the Server tried even when that call failed.
     */
    @Volatile var lastServer = ""
        private set

    /** What the last call did: which Server, whether it answered, when, and its error. */
    private val _connection = kotlinx.coroutines.flow.MutableStateFlow(Connection())
    val connection: kotlinx.coroutines.flow.StateFlow<Connection> = _connection

    /**
     * The raw status and text. A code other than 200 is not thrown here; callers decide.
     */
    private class Answer(val code: Int, val text: String)

    private fun call(t: ServerFinder.Target, method: String, path: String,
                     body: String?, token: String,
                     requestId: String = "", forOps: OpsRef? = null): Answer {
        try {
            val a = callTls(t, method, path, body, token, requestId, forOps)
            // A call counts as answered whatever its HTTP code; a 401 or a 500 still marks the
            // Server as reached.
            _connection.value = Connection(t.name, true, System.currentTimeMillis())
            return a
        } catch (e: IOException) {
            _connection.value = Connection(t.name, false, System.currentTimeMillis(),
                e.message ?: e.javaClass.simpleName)
            when {
                // Whatever answers on this port does not speak the App API over
                // TLS: said clearly here, and the real cause survives as the cause.
                e is SSLProtocolException ||
                    (e is SSLException &&
                        (e.message ?: "").contains("packet header", ignoreCase = true)) -> {
                    log.w("${t.name}: not the App API: ${e.message}")
                    throw IOException(
                        "${t.name} does not answer as a TorviRo Server with " +
                        "the App API (a newer Server is needed, or " +
                        "another port: name:port)", e)
                }
                // Not a TLS problem: the Server could not be reached.
                e !is SSLException -> servers.localFailed(t)
            }
            // After localFailed the original exception goes to the caller unchanged.
            throw e
        }
    }

    private fun callTls(t: ServerFinder.Target, method: String, path: String,
                        body: String?, token: String,
                        requestId: String, forOps: OpsRef?): Answer {
        val b = Request.Builder().url(t.base + path)
        if (token.isNotEmpty()) b.header("Authorization", "Bearer $token")
        if (requestId.isNotEmpty()) b.header("X-Request-Id", requestId)
        if (forOps != null && forOps.name.isNotEmpty()) {
            // The Operation's name travels URL-encoded.
            b.header("X-Ops", Uri.encode(forOps.name))
            // The ID is sent only together with a name.
            if (forOps.id.isNotEmpty()) b.header("X-Ops-Id", forOps.id) }
        // The phone's own clock.
        b.header("X-Phone-Time", System.currentTimeMillis().toString())
        // Only "POST" sends a body, "{}" when body is null. Any other method becomes a GET.
        if (method == "POST") b.post((body ?: "{}").toRequestBody(json)) else b.get()
        return client(t).newCall(b.build()).execute().use {
            // The body is read in full inside use, so the connection is released; no body gives
            // "".
            Answer(it.code, it.body?.string().orEmpty())
        }
    }

    /**
     * A body that is not JSON, or has no "error", gives for example "Server error 502".
     */
    private fun errorOf(a: Answer): String =
        try { JSONObject(a.text).optString("error", "Server error ${a.code}") }
        catch (e: Exception) { "Server error ${a.code}" }

    private fun login(t: ServerFinder.Target, group: Int, login: String, password: String): String {
        val a = call(t, "POST", "/api/login",
            JSONObject().put("group", group).put("login", login).put("password", password)
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("appVersion", "2.0.0")
                .put("hamCallsign", prefs.hamCallsign)
                .put("prevCallsign", prefs.callsign)
                .toString(), "")
        if (a.code != 200) throw ApiException(a.code, errorOf(a))
        val j = JSONObject(a.text)
        val token = j.getString("token")
        // Each Server key keeps its own token.
        prefs.setToken(t.key, token)
        prefs.fullName = j.optString("fullName")
        prefs.callsign = j.optString("callsign")
        // -1 when the Server sends no level.
        prefs.level = j.optInt("level", -1)
        log.i("Logged in on ${t.name} as ${j.optString("callsign")}")

        // The new session chooses the remembered Operation again.
        if (prefs.ops.isNotEmpty()) {
            // The login succeeds whatever this call answers. Codes other than 404, 409 and 200 are
            // ignored.
            val o = call(t, "POST", "/api/ops",
                JSONObject().put("ops", prefs.ops).put("opsId", prefs.opsId).toString(), token)
            when (o.code) {
                // With no owning Server known yet, or this one owning it, a 404 means the
                // Operation is closed.
                404 -> if (prefs.opsServer.isEmpty() || prefs.opsServer == t.key) {
                    // on its own Server (or none known yet): the Operation was closed
                        log.w("Operation ${prefs.ops} is no longer active")
                        OpsWatch.forgetClosed(SarApp.instance, prefs.ops, prefs.opsId)
                    } else {
                        // it belongs to another Server: kept
                        log.w("Operation ${prefs.ops} is not on ${t.name}: kept for its own Server")
                        OpsWatch.setMissing(t.name)
                    }
                409 -> {
                    // An Operation with this name but another ID: nothing is sent to it.
                    log.w("Operation ${prefs.ops} on ${t.name} is a different one " +
                        "(another ID): nothing sent to it")
                    OpsWatch.setDifferent(t.name)
                }
                200 -> {
                    // the first Server the Operation is found on is remembered as its own
                    if (prefs.opsServer.isEmpty()) prefs.opsServer = t.key
                    log.i("Operation ${prefs.ops} on ${t.name}")
                    try {
                        val up = JSONObject(o.text)
                        prefs.opsComms = up.optBoolean("comms")
                        // The Server's current ID is taken only when none is remembered. A body
                        // that fails to parse leaves opsComms as it was.
                        if (prefs.opsId.isEmpty()) prefs.opsId = up.optString("currentId")
                    } catch (_: Exception) {}
                    OpsWatch.setHere()
                }
            }
        } else if (prefs.opsLeft) {
            // The Operation was left: the new session says so too.
            call(t, "POST", "/api/ops",
                JSONObject().put("ops", "").toString(), token)
            prefs.opsComms = false
        }
        return token
    }

    /**
     * Serializes logins: a caller that finds a token newer than the one it had
     * uses it instead of logging in again.
     */
    private val loginLock = Any()

    private fun relogin(t: ServerFinder.Target, oldToken: String): String = synchronized(loginLock) {
        val cur = prefs.token(t.key)
        // A stored token that differs from oldToken means another caller logged in meanwhile, so
        // that token is used. With oldToken "", any stored token is used.
        if (cur.isNotEmpty() && cur != oldToken) cur
        else login(t, prefs.group, prefs.login, prefs.password)
    }

    /** Use the invitation code and remember the login it generates. */
    fun redeemInvite(masterHost: String, group: Int, code: String) {
        prefs.masterHost = masterHost
        val t = servers.target(masterHost); lastServer = t.name
        val a = call(t, "POST", "/api/invite",
            JSONObject().put("group", group).put("code", code).toString(), "")
        if (a.code != 200) throw ApiException(a.code, errorOf(a))
        val j = JSONObject(a.text)
        prefs.group = group
        prefs.login = j.getString("login")
        prefs.password = j.getString("password")
        // Se guardan antes del login de abajo: si este falla, las
        // credenciales ya quedan para el próximo intento.
        prefs.keep(group, prefs.login, prefs.password, j.optString("name"), true)
        log.i("Invitation code used on ${t.name}: login ${prefs.login}")
        try { login(t, group, prefs.login, prefs.password) }
        catch (e: Exception) {
            log.w("Login after the invitation on ${t.name} failed: ${e.message}")
            // 0 stands for no HTTP status: the invitation itself worked.
            throw ApiException(0,
                "The invitation was accepted, but the App could not log in yet " +
                "(${e.message}). Close the App and open it again to try once more.")
        }
    }

    /** Logs in, and remembers group, login and password only when that works. */
    fun loginNew(masterHost: String, group: Int, login: String, password: String) {
        // The Master host is stored before the login, even if that login fails.
        prefs.masterHost = masterHost
        val t = servers.target(masterHost); lastServer = t.name
        try { login(t, group, login, password) }
        catch (e: Exception) {
            // El fallo queda en el registro.
            log.w("Login on ${t.name} failed: ${e.message}")
            throw e
        }
        // Credentials are stored only after login returned. The token and profile were already
        // stored inside login.
        prefs.group = group
        prefs.login = login
        prefs.password = password
    }

    /**
     * A call against the current Server. A missing or refused token: log in
     * again once and resend only once.
     */
    private fun request(method: String, path: String, body: String? = null,
                        requestId: String = "", forOps: OpsRef? = null): String {
        val t = servers.target(prefs.masterHost); lastServer = t.name
        var token = prefs.token(t.key)
        if (token.isEmpty()) token = relogin(t, "")
        var a = call(t, method, path, body, token, requestId, forOps)
        // One login again and one resend only. A second 401 reaches the check below and is thrown
        // as ApiException(401).
        if (a.code == 401) { token = relogin(t, token); a = call(t, method, path, body, token, requestId, forOps) }
        // A session without the Operation: it is chosen again and the call resent once.
        if (a.code == 409 && path != "/api/ops" && rejoinOps(t, token, errorOf(a)))
            a = call(t, method, path, body, token, requestId, forOps)
        if (a.code != 200) throw ApiException(a.code, errorOf(a))
        return a.text
    }

    /**
     * Chooses the remembered Operation again when the Server's error says the
     * session has none. True when that worked.
     */
    private fun rejoinOps(t: ServerFinder.Target, token: String, error: String): Boolean {
        if (prefs.ops.isEmpty() || !error.contains("No Operation", true)) return false
        val o = call(t, "POST", "/api/ops",
            JSONObject().put("ops", prefs.ops).put("opsId", prefs.opsId).toString(), token)
        if (o.code != 200) {
            log.w("Operation ${prefs.ops} could not be chosen again on ${t.name}: ${o.code}")
            when (o.code) {
                404 -> if (prefs.opsServer.isEmpty() || prefs.opsServer == t.key)
                        OpsWatch.check(SarApp.instance)
                    else OpsWatch.setMissing(t.name)
                409 -> OpsWatch.setDifferent(t.name)
            }
            return false
        }
        log.i("Operation ${prefs.ops} chosen again on ${t.name} (its session had none)")
        OpsWatch.setHere()
        return true
    }

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * The push line: an event stream kept open and read with a 70 s timeout.
     * Each "data:" line other than "ping" and "hello" is a comma-separated list
     * of topics for [onTopics]. It is read while [wanted] says yes for this Server.
     */
    fun events(onOpen: (String) -> Unit, onTopics: (List<String>) -> Unit, wanted: (String) -> Boolean) {
        val t = servers.target(prefs.masterHost); lastServer = t.name
        var token = prefs.token(t.key)
        if (token.isEmpty()) token = relogin(t, "")
        // Shares the pool and the pinned trust; only the read timeout changes. If no line arrives
        // within 70 s, the read throws.
        val cli = client(t).newBuilder().readTimeout(70, TimeUnit.SECONDS).build()
        fun open(tk: String) =
            cli.newCall(Request.Builder().url(t.base + "/api/events").header("Authorization", "Bearer $tk")
                .header("Accept", "text/event-stream").get().build()).execute()
        // Only the first open marks a local Server failed; the reopen after a 401 does not.
        var resp = try {
            open(token)
        } catch (e: IOException) {
            if (e !is SSLException) servers.localFailed(t)
            throw e
        }
        if (resp.code == 401) { resp.close(); resp = open(relogin(t, token)) }
        resp.use {
            if (it.code != 200) throw ApiException(it.code, "the push line: ${it.code}")
            _connection.value = Connection(t.name, true, System.currentTimeMillis())
            onOpen(t.name)
            // With no body the function returns, and use still closes the response.
            val src = it.body?.source() ?: return
            // wanted is checked between lines only. A blocked read waits for the next line or the
            // timeout.
            while (wanted(t.key)) {
                // The end of the stream ends the loop and the function returns normally, closing
                // the response.
                val line = src.readUtf8Line() ?: break
                if (!line.startsWith("data:")) continue
                // "ping" and "hello" only keep the line alive; other data lists topics.
                val topics = line.substring(5).trim()
                if (topics != "ping" && topics != "hello") onTopics(topics.split(',').map { s -> s.trim() })
            }
        }
    }

    /** The key of the Server that answers now. */
    fun currentServerKey(): String = servers.target(prefs.masterHost).key

    /** The Server's answer on the Operations. */
    fun ops(): JSONObject = JSONObject(request("GET", "/api/ops"))

    fun chooseOps(name: String, opsId: String = ""): JSONObject {
        // request throws on anything but 200, so prefs change only once the Server accepted.
        val j = JSONObject(request("POST", "/api/ops", JSONObject().put("ops", name).put("opsId", opsId).toString()))
        prefs.ops = name
        // The Server's current ID is used when present, else the ID asked for.
        prefs.opsId = j.optString("currentId", opsId)
        prefs.opsServer = servers.target(prefs.masterHost).key
        prefs.opsLeft = false
        prefs.opsComms = j.optBoolean("comms")
        OpsWatch.setHere()
        return j
    }

    /** Chooses the remembered Operation again; errors go to the caller. */
    @Throws(IOException::class, JSONException::class)
    fun rejoin(): JSONObject {
        // The Operation is named with its ID.
        val j = JSONObject(request("POST", "/api/ops",
            JSONObject().put("ops", prefs.ops).put("opsId", prefs.opsId).toString()))
        if (prefs.opsId.isEmpty()) prefs.opsId = j.optString("currentId")
        prefs.opsComms = j.optBoolean("comms")
        log.i("Operation ${prefs.ops} on $lastServer now")
        OpsWatch.setHere()
        return j
    }

    /** Leave the open Operation and stay logged in. */
    fun leaveOps() {
        request("POST", "/api/ops", JSONObject().put("ops", "").toString())
        // Cleared only after the Server accepted. opsLeft makes the next login tell its new
        // session.
        prefs.ops = ""; prefs.opsId = ""; prefs.opsServer = ""; prefs.opsLeft = true
        prefs.opsComms = false

        log.i("Left the Operation (still logged in: personal messages)")
    }

    @Throws(IOException::class, JSONException::class)
    fun state(): JSONObject = JSONObject(request("GET", "/api/state"))

    /** Sets the radio amateur callsign; the Server answers with the callsign now in use. */
    fun setHamCallsign(call: String): JSONObject {
        val j = JSONObject(request("POST", "/api/callsign", JSONObject().put("hamCallsign", call).toString()))
        val ham = j.optBoolean("ham")
        // The ham callsign is cleared when the Server says it is not one in use.
        prefs.hamCallsign = if (ham) j.optString("callsign") else ""
        // The old callsign stays when the answer has none.
        prefs.callsign = j.optString("callsign", prefs.callsign)
        log.i("Callsign now ${prefs.callsign}${if (j.optBoolean("ham")) " (radio amateur)" else ""}")
        return j
    }

    /** The map, from the cache when the Server cannot answer. */
    fun map(): JSONObject = cached("map") { JSONObject(request("GET", "/api/map")) }

    /** The maps list, cached like [map]. */
    fun maps(): JSONObject = cached("maps") { JSONObject(request("GET", "/api/maps")) }

    /**
     * Fetches and caches the answer. When the Server cannot answer, the cached
     * copy is given instead, marked "_offline" with its time.
     */
    private fun cached(key: String, fetch: () -> JSONObject): JSONObject {
        val app = SarApp.instance
        return try { fetch().also { Cache.put(app, key, it) } }
        catch (e: Exception) {
            // A 4xx is the Server's answer, not a missing Server: no cached copy.
            if (e is ApiException && e.code < 500) throw e
            Cache.get(app, key)?.let {
                // The toString round trip gives a separate object, so "_offline" never reaches the
                // cached entry.
                JSONObject(it.json.toString()).put("_offline", Cache.asAt(it))   // a copy: the cached one stays as it was
            } ?: throw e
        }
    }

    /** Sends positions; returns how many the Server accepted. */
    @Throws(IOException::class, JSONException::class)
    fun positions(list: JSONArray, forOps: OpsRef?): Int =
        JSONObject(request("POST", "/api/positions", JSONObject().put("positions", list).toString(), forOps = forOps)).optInt("accepted")

    fun log(): JSONObject = cached("log") { JSONObject(request("GET", "/api/log")) }

    /** A POST to any endpoint, with a request ID sent as X-Request-Id. */
    @Throws(IOException::class)
    fun post(path: String, body: String, requestId: String, forOps: OpsRef? = null): JSONObject =
        JSONObject(request("POST", path, body, requestId, forOps))

    /** Body of a log entry. */
    fun logBody(summary: String, text: String, priority: Boolean, lat: Double, lon: Double): JSONObject =
        JSONObject().put("summary", summary).put("text", text).put("priority", priority).put("lat", lat).put("lon", lon)

    // ── Messages ───────────────────────────────────────────────────

    /** The messages, asked with [since]. */
    @Throws(IOException::class, JSONException::class)
    fun messages(since: Long = 0): JSONObject = JSONObject(request("GET", "/api/messages?since=$since"))

    /** Body of a message. */
    fun messageBody(to: String, group: Boolean, text: String, ops: String = ""): JSONObject =
        JSONObject().put("to", to).put("group", group).put("text", text).put("ops", ops)

    fun tasks(): JSONObject = cached("tasks") { JSONObject(request("GET", "/api/tasks")) }

    /** Body of a clue; photo and mini go as base64. */
    fun clueBody(name: String, info: String, lat: Double, lon: Double, alt: Double,
                 photo: ByteArray?, mini: ByteArray?): JSONObject {
        val j = JSONObject().put("name", name).put("info", info).put("lat", lat).put("lon", lon).put("alt", alt)
        // NO_WRAP gives one line with no newlines inside the JSON string.
        if (photo != null) j.put("photo", Base64.encodeToString(photo, Base64.NO_WRAP))
        if (mini != null) j.put("mini", Base64.encodeToString(mini, Base64.NO_WRAP))
        return j
    }

    fun status(): JSONObject = JSONObject(request("GET", "/api/status"))

    /** Only the availability. */
    fun setAvailability(available: Boolean): JSONObject =
        JSONObject(request("POST", "/api/status", JSONObject().put("availability", if (available) "available" else "unavailable").toString()))

    fun setStatus(status: String, comment: String): JSONObject =
        JSONObject(request("POST", "/api/status", JSONObject().put("status", status).put("comment", comment).toString()))

    /** The Server's version; asked without a login. */
    fun version(): JSONObject {
        val t = servers.target(prefs.masterHost)
        // No token, no login and no retry.
        val a = call(t, "GET", "/api/version", null, "")
        if (a.code != 200) throw ApiException(a.code, errorOf(a))
        return JSONObject(a.text)
    }

    // ── Pairing ─────────────────────────────────────────────────────

    /** Vincula con un código. */
    fun pair(code: String): JSONObject =
        JSONObject(request("POST", "/api/pair", JSONObject().put("code", code).toString()))

    /** Pide la vinculación; "cancel" la retira. */
    fun pairRequest(cancel: Boolean) {
        request("POST", "/api/pairrequest", JSONObject().put("cancel", cancel).toString())
    }

    /** Estado de la petición de vinculación. */
    fun pairRequestState(): JSONObject = JSONObject(request("GET", "/api/pairrequest"))

    /** Si sigue vinculado (con el check): "false" = afuera. */
    fun pairStatus(login: String, check: String): Boolean =
        JSONObject(request(
            "POST", "/api/pairstatus",
            JSONObject().put("login", login).put("check", check).toString()
        )).optBoolean("paired", true)

    /** Se desvincula él solo (con el check del teléfono): "true" = lo sacó. */
    fun unpair(login: String, check: String): Boolean =
        JSONObject(request(
            "POST", "/api/unpair",
            JSONObject().put("login", login).put("check", check).toString()
        )).optBoolean("removed")

    /** Envía el registro local al Server, con una nota. */
    fun sendAppLog(text: String, note: String): JSONObject =
        JSONObject(request("POST", "/api/applog",
            JSONObject().put("log", text).put("note", note).toString()))

    /** The App's recent log with the user's note; the Server's answer. */
    fun appFeedback(note: String): JSONObject = sendAppLog(log.recentText(), note.trim())

    /**
     * Descarga el adjunto [n] de una tarea: vuelve el cuerpo, el nombre
     * original y el tipo.
     */
    fun taskFile(taskId: String, n: Int): FileAnswer {
        val t = servers.target(prefs.masterHost)
        var token = prefs.token(t.key)
        // With no stored token it logs in under the login lock.
        if (token.isEmpty()) token = relogin(t, "")
        // On a first 401 it logs in and tries once more. On the second pass any non-200 is thrown,
        // 401 included.
        repeat(2) {
            val req = Request.Builder()
                .url(t.base + "/api/file?kind=task&id=" + java.net.URLEncoder.encode(taskId, "UTF-8") + "&n=" + n)
                .header("Authorization", "Bearer $token").build()
            // return inside use returns from taskFile itself.
            return client(t).newCall(req).execute().use { r ->
                if (r.code == 401 && it == 0) {
                    token = relogin(t, token); return@repeat
                }
                if (r.code != 200)
                    throw ApiException(r.code, errorOf(Answer(r.code, r.body?.string().orEmpty())))
                val disp = r.header("Content-Disposition").orEmpty()
                // Taken from a quoted filename, e.g. filename="map.pdf" gives map.pdf, else
                // "attachment".
                val name = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: "attachment"
                // An empty array when there is no body.
                FileAnswer(r.body?.bytes() ?: ByteArray(0), name, r.header("Content-Type").orEmpty())
            }
        }
        throw ApiException(401, "Please log in again.")
    }

    class FileAnswer(val bytes: ByteArray, val name: String, val type: String)

    /**
     * Una tesela del mapa: una URL completa se pide a su propio host; una ruta
     * ("/..."), al Server actual con el login.
     */
    fun tileBytes(url: String): ByteArray? {
        /**
         * A full URL goes through base: no pin, no token, no network binding. Any non-200 gives
         * null.
         */
        if (!url.startsWith("/")) return base.newCall(
            Request.Builder().url(url).header("User-Agent", "TorviRo App 2.0.0").build()).execute()
            .use { if (it.code == 200) it.body?.bytes() else null }
        // Con un login nuevo una sola vez si el token no sirve.
        val t = servers.target(prefs.masterHost)
        var token = prefs.token(t.key)
        if (token.isEmpty()) token = relogin(t, "")
        repeat(2) {
            val req = Request.Builder().url(t.base + url)
                .header("Authorization", "Bearer $token").build()
            return client(t).newCall(req).execute().use { r ->
                if (r.code == 401 && it == 0) { token = relogin(t, token); return@repeat }
                if (r.code == 200) r.body?.bytes() else null
            }
        }
        return null
    }

    fun logout() {
        // Failures on the Server are ignored, so the local logout always happens.
        try { request("POST", "/api/logout") } catch (_: Exception) {}
        prefs.logout()
        // Nada de lo guardado queda para el próximo login.
        Cache.clear(SarApp.instance)
    }
}

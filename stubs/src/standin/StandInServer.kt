// Stand-in of the TorviRo Server's App API, for tests and runs (not the real server): HTTPS on
// 127.0.0.1 with a self-signed certificate, the event stream, file answers, the hooks a test uses
// in place of the TorviRo web site, and main() to run it on its own.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class StandInServer(seed: File = File("stubs/seed.json"), val wantedPort: Int = 0, pingSeconds: Int = 25) {
    private val world = World(seed)
    private val ping = pingSeconds.toLong().coerceAtLeast(1)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
    private var held = makeCertificate()
    private var server: HttpsServer? = null
    private var boundPort = 0

    /** The port listened on: the one of the first start(), kept for every later start(). */
    val port: Int get() = boundPort

    @Synchronized fun start(): StandInServer {
        if (server != null) return this
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"),
            if (boundPort != 0) boundPort else wantedPort), 50)
        s.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held).build().sslContext())
        s.createContext("/") { handle(it) }
        s.executor = pool
        s.start()
        boundPort = s.address.port
        server = s
        return this
    }

    /** Stops listening and ends the open event streams; the state and the certificate stay. */
    @Synchronized fun stop() {
        val s = server ?: return
        server = null
        world.endStreams { true }
        val until = System.currentTimeMillis() + 2000
        while (world.streams.isNotEmpty() && System.currentTimeMillis() < until) Thread.sleep(10)
        s.stop(0)
    }

    /** A new self-signed certificate, used from the next start(). */
    @Synchronized fun newCertificate() { held = makeCertificate() }

    /** SHA-256 hex of the certificate's DER: what the App pins. */
    @Synchronized fun certificateSha256(): String =
        MessageDigest.getInstance("SHA-256").digest(held.certificate.encoded).joinToString("") { "%02x".format(it) }

    // ── What the TorviRo web site would do ──────────────────────────────────

    /** A pairing code for the login: 8 digits, good once, for 10 minutes. */
    fun makePairingCode(group: Int, login: String): String = synchronized(world) {
        val l = world.loginOf(group, login)
        val now = System.currentTimeMillis()
        val code = generateSequence { randomDigits(8) }
            .first { c -> world.pairCodes.none { it.code == c && !it.used && it.until > now } }
        world.pairCodes.add(PairCode(group, l.login, code, now + TEN_MINUTES))
        code
    }

    /** Presses Pair for the login's waiting pairing request: a new secret is made. */
    fun pressPair(group: Int, login: String): Unit = synchronized(world) {
        val l = waiting(group, login)
        l.secret = randomHex(20)
        l.pairState = "paired"
    }

    fun refusePair(group: Int, login: String): Unit = synchronized(world) { waiting(group, login).pairState = "refused" }

    private fun waiting(group: Int, login: String): Login = world.loginOf(group, login).also {
        check(world.pairState(it) == "waiting") { "No pairing request of $login in group $group is waiting" }
    }

    /** The web site waits for the login's code: "logincode:<check>" goes to the group's streams. */
    fun askLoginCode(group: Int, login: String): Unit = synchronized(world) {
        world.push(world.groupOf(group), "logincode:" + checkOf(secretOf(group, login)))
    }

    fun loginCodeDone(group: Int, login: String): Unit = synchronized(world) {
        world.push(world.groupOf(group), "logincodedone:" + checkOf(secretOf(group, login)))
    }

    /** The 6-digit code the web site expects from the login's paired phone at [timeMs]. */
    fun codeFor(group: Int, login: String, timeMs: Long): String = synchronized(world) { totp(secretOf(group, login), timeMs) }

    private fun secretOf(group: Int, login: String) =
        world.loginOf(group, login).secret ?: throw IllegalStateException("$login of group $group is not paired")

    /** A Log entry written on the web site; [to] is a Team name or a login. */
    fun addLogEntry(ops: String, from: String, to: String, summary: String, text: String) {
        synchronized(world) { world.addLog(world.opsNamed(ops), from, to, summary, text, false, "") }
    }

    fun closeOps(name: String): Unit = synchronized(world) {
        val o = world.groups.flatMap { it.ops }.firstOrNull { it.open && it.name.equals(name, true) }
            ?: throw IllegalArgumentException("Operation $name is not open")
        o.open = false
        for (s in world.sessions.values) if (s.ops === o) s.ops = null
        world.push(o.group, "ops")
    }

    /** Opens (again) the Operation with this ID; an open one of the same name but another ID is closed. */
    fun openOps(name: String, opsId: String, details: String, comms: Boolean): Unit = synchronized(world) {
        val all = world.groups.flatMap { it.ops }
        val o = all.firstOrNull { it.opsId == opsId }
            ?: Ops(all.firstOrNull { it.name.equals(name, true) }?.group ?: world.groups.first(), name, opsId, details, comms,
                JSONObject().put("clueSymbol", all.firstOrNull()?.seed?.optInt("clueSymbol", -1) ?: -1)).also { it.group.ops.add(it) }
        for (other in o.group.ops) if (other !== o && other.open && other.name.equals(name, true)) {
            other.open = false
            for (s in world.sessions.values) if (s.ops === other) s.ops = null
        }
        o.name = name; o.details = details; o.comms = comms; o.open = true
        world.push(o.group, "ops")
    }

    fun setLatestVersion(code: Int, name: String, url: String): Unit = synchronized(world) {
        world.version = JSONObject().put("latestCode", code).put("latestName", name).put("url", url)
    }

    // ── Read-outs for tests (copies) ────────────────────────────────────────

    /** Stored positions of the login in the Operation, in time order: {time, lat, lon, alt, speed, course, acc}. */
    fun positions(ops: String, login: String): List<JSONObject> = synchronized(world) {
        world.opsNamed(ops).positions.entries.firstOrNull { it.key.equals(login, true) }?.value?.map { copy(it) } ?: emptyList()
    }

    /** The Operation's Clues: {name, info, lat, lon, alt, by, time, photo?, mini?}. */
    fun clues(ops: String): List<JSONObject> = synchronized(world) { world.opsNamed(ops).clues.map { copy(it) } }

    /** The Operation's Log, oldest first: {id, time (ms), from, to, summary, text, priority, by, lat?, lon?}. */
    fun logEntries(ops: String): List<JSONObject> = synchronized(world) { world.opsNamed(ops).log.map { copy(it) } }

    /** All messages: {id, time, from, to, group, text, ops, opsId, groupId}. */
    fun messages(): List<JSONObject> = synchronized(world) { world.messages.map { copy(it) } }

    /** Logs sent by the App: {group, login, time, log, note}. */
    fun appLogs(): List<JSONObject> = synchronized(world) { world.appLogs.map { copy(it) } }

    /** What GET /api/status gives that login. */
    fun status(group: Int, login: String): JSONObject = synchronized(world) { world.status(world.loginOf(group, login)) }

    fun pairedSecret(group: Int, login: String): String? = synchronized(world) { world.loginOf(group, login).secret }

    /** The login's pairing request: none, waiting, paired or refused. */
    fun pairRequestState(group: Int, login: String): String = synchronized(world) { world.pairState(world.loginOf(group, login)) }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.orEmpty()
            when {
                path == "/api/events" -> events(ex)
                path.startsWith("/api/tile/") || path == "/api/file" -> bytes(ex, path)
                else -> {
                    val text = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
                    val body = try { JSONObject(text.ifBlank { "{}" }) } catch (e: Exception) { null }
                    val (code, out) = if (body == null) 400 to JSONObject().put("error", "The body is not JSON")
                        else synchronized(world) { world.answer(Call(ex.requestMethod, path, query(ex), ex.requestHeaders, body)) }
                    send(ex, code, "application/json; charset=utf-8", out.toString().toByteArray())
                }
            }
        } catch (e: IOException) {
            // the App went away
        } catch (e: Exception) {
            try { send(ex, 500, "application/json; charset=utf-8",
                JSONObject().put("error", "Stand-in error: $e").toString().toByteArray()) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun sendError(ex: HttpExchange, e: ApiError) =
        send(ex, e.code, "application/json; charset=utf-8", JSONObject().put("error", e.message).toString().toByteArray())

    /** A map tile or a Task's file: bytes, not JSON. */
    private fun bytes(ex: HttpExchange, path: String) {
        try {
            if (path == "/api/file") {
                val q = query(ex)
                val f = synchronized(world) {
                    val s = world.session(ex.requestHeaders)
                    if (q["kind"] != "task") throw ApiError(404, "No such file")
                    val n = q["n"]?.toIntOrNull() ?: 0
                    val task = s.group.ops.flatMap { it.tasks }.firstOrNull { it.optString("id") == q["id"] }
                    task?.optJSONArray("files")?.optJSONObject(n - 1) ?: throw ApiError(404, "No such file")
                }
                val data = if (f.has("base64")) java.util.Base64.getDecoder().decode(f.getString("base64"))
                    else f.optString("text").toByteArray()
                ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"${f.optString("name", "attachment")}\"")
                send(ex, 200, f.optString("type", "application/octet-stream"), data)
            } else {
                synchronized(world) { world.session(ex.requestHeaders) }
                if (!Regex("^/api/tile/\\d+/\\d+/\\d+\\.png$").matches(path)) throw ApiError(404, "No such tile")
                send(ex, 200, "image/png", File(world.dir, "tile.png").readBytes())
            }
        } catch (e: ApiError) {
            sendError(ex, e)
        }
    }

    /** The push line: "hello", a "ping" every pingSeconds, and the topics for this session. */
    private fun events(ex: HttpExchange) {
        val stream = try {
            synchronized(world) { Stream(world.session(ex.requestHeaders)).also { world.streams.add(it) } }
        } catch (e: ApiError) { sendError(ex, e); return }
        try {
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            fun line(data: String) { out.write("data: $data\n\n".toByteArray()); out.flush() }
            line("hello")
            while (true) {
                val topic = stream.q.poll(ping, TimeUnit.SECONDS)
                if (topic == END) break
                line(topic ?: "ping")
            }
        } finally {
            world.streams.remove(stream)
        }
    }

    private fun makeCertificate(): HeldCertificate = HeldCertificate.Builder()
        .commonName("TorviRo stand-in")
        .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
        .serialNumber(BigInteger(63, java.security.SecureRandom()))
        .duration(3650, TimeUnit.DAYS)
        .build()
}

/** Runs the stand-in on its own: port from args[0], else -Dstandin.port, else 8058; seed from -Dstandin.seed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("standin.port")?.toIntOrNull() ?: 8058
    val seed = File(System.getProperty("standin.seed") ?: "stubs/seed.json")
    val s = StandInServer(seed, port).start()
    println("TorviRo stand-in Server on https://127.0.0.1:${s.port} (type localhost:${s.port} in the App's Server field)")
    Thread.currentThread().join()
}

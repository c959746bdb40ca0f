package nz.torviro.app

import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Which Server the App talks to: a TorviRo host of [TORVIRO_SERVERS] is the Master (https, its
 * default port); any other name or address is a local Server, on port 8058 unless written as
 * name:port, whose self-signed certificate Api pins on first use.
 */
class ServerFinder(private val log: AppLog) {

    class Target(val key: String, val name: String, val base: String, val isLocal: Boolean, val network: Network?)

    /** The network the App's calls go over; null = the phone's default one. */
    @Volatile var network: Network? = null

    private val _status = MutableStateFlow("")
    /** Which Server is in use, or that it does not answer. */
    val status: StateFlow<String> = _status

    @Volatile private var lastKey = ""

    fun target(masterHost: String): Target {
        val host = masterHost.trim()
        val t = if (TORVIRO_SERVERS.any { it.first.equals(host, ignoreCase = true) })
            Target(host.lowercase(), host, "https://$host", false, network)
        else {
            val hostPort = if (':' in host) host else "$host:$LOCAL_PORT"
            Target("local:$hostPort", hostPort, "https://$hostPort", true, network)
        }
        if (t.key != lastKey) {
            lastKey = t.key
            _status.value = (if (t.isLocal) "Local Server " else "TorviRo ") + t.name
        }
        return t
    }

    /** A local Server did not answer. */
    fun localFailed(t: Target) {
        log.w("Local Server ${t.name} does not answer")
        _status.value = "Local Server ${t.name} does not answer"
    }

    companion object {
        const val LOCAL_PORT = 8058
    }
}

package nz.torviro.app

import android.content.Context
import android.content.SharedPreferences

/**
 * What the App keeps on the phone: the login and its session, the chosen Operation, the kept
 * login ("Remember on this phone"), the map settings and the login-code accounts.
 */
class Prefs(context: Context) {
    private val p: SharedPreferences = context.getSharedPreferences("torviro", Context.MODE_PRIVATE)

    private fun str(key: String, default: String = "") = p.getString(key, default) ?: default
    private fun put(key: String, value: String) = p.edit().putString(key, value).apply()
    private fun put(key: String, value: Int) = p.edit().putInt(key, value).apply()
    private fun put(key: String, value: Long) = p.edit().putLong(key, value).apply()
    private fun put(key: String, value: Boolean) = p.edit().putBoolean(key, value).apply()

    /** The Server typed in the Server field: a TorviRo host, or a local Server (name:port). */
    var masterHost: String get() = str("masterHost"); set(v) = put("masterHost", v)
    var group: Int get() = p.getInt("group", 0); set(v) = put("group", v)
    var login: String get() = str("login"); set(v) = put("login", v)
    var password: String get() = str("password"); set(v) = put("password", v)
    var fullName: String get() = str("fullName"); set(v) = put("fullName", v)
    var callsign: String get() = str("callsign"); set(v) = put("callsign", v)
    /** Own radio amateur callsign, "BASE-SSID", or "". */
    var hamCallsign: String get() = str("hamCallsign"); set(v) = put("hamCallsign", v)
    /** The user level the Server gave; -1 = none given. */
    var level: Int get() = p.getInt("level", -1); set(v) = put("level", v)

    /** The Server's token for this phone, per Server key; "" = none. */
    fun token(key: String): String = str("token:$key")
    fun setToken(key: String, token: String) = put("token:$key", token)

    /** The pinned certificate fingerprint of a local Server; "" = none yet. */
    fun pin(key: String): String = str("pin:$key")
    fun setPin(key: String, fp: String) = put("pin:$key", fp)

    /** The chosen Operation: name, ID, the Server it belongs to; "" = none. */
    var ops: String get() = str("ops"); set(v) = put("ops", v)
    var opsId: String get() = str("opsId"); set(v) = put("opsId", v)
    var opsServer: String get() = str("opsServer"); set(v) = put("opsServer", v)
    /** The user left the Operation: the next login tells its new session. */
    var opsLeft: Boolean get() = p.getBoolean("opsLeft", false); set(v) = put("opsLeft", v)
    var opsComms: Boolean get() = p.getBoolean("opsComms", false); set(v) = put("opsComms", v)

    /** Records the Operation chosen on the Operation screen; its ID and Server stay as chosen. */
    fun ops(name: String, details: String, list: List<String>, comms: Boolean) {
        ops = name; opsComms = comms; opsLeft = false
    }

    /** "Remember on this phone": the kept login, for "Log in again". */
    fun keep(group: Int, login: String, password: String, name: String, invite: Boolean) {
        p.edit().putInt("keptGroup", group).putString("keptLogin", login).putString("keptPassword", password)
            .putString("keptName", name).putBoolean("keptInvite", invite).apply()
    }

    fun forgetKept() {
        p.edit().remove("keptGroup").remove("keptLogin").remove("keptPassword").remove("keptName")
            .remove("keptInvite").apply()
    }

    val hasKept: Boolean get() = keptLogin.isNotEmpty() && keptPassword.isNotEmpty()
    val keptGroup: Int get() = p.getInt("keptGroup", 0)
    val keptLogin: String get() = str("keptLogin")
    val keptPassword: String get() = str("keptPassword")
    val keptName: String get() = str("keptName")
    val keptInvite: Boolean get() = p.getBoolean("keptInvite", false)
    var rememberLogin: Boolean get() = p.getBoolean("rememberLogin", true); set(v) = put("rememberLogin", v)

    /** A login and password are stored: the App opens on Home. */
    val loggedIn: Boolean get() = login.isNotEmpty() && password.isNotEmpty()

    /** Ends the session on this phone: tokens, password and Operation go; the kept login stays. */
    fun logout() {
        val e = p.edit()
        p.all.keys.filter { it.startsWith("token:") }.forEach { e.remove(it) }
        e.remove("password").remove("ops").remove("opsId").remove("opsServer").remove("opsLeft")
            .remove("opsComms").apply()
    }

    /** The login-code accounts, a JSON array; "" = none. */
    var codeAccountsJson: String get() = str("codeAccounts"); set(v) = put("codeAccounts", v)

    /** IDs already seen, per key (e.g. the Log of a group and Operation). */
    fun hasSeen(key: String): Boolean = p.contains("seen:$key")
    fun seenIds(key: String): Set<String> = p.getStringSet("seen:$key", null)?.toSet() ?: emptySet()
    fun setSeenIds(key: String, ids: Set<String>) = p.edit().putStringSet("seen:$key", ids).apply()

    /** "Send my position" wanted, and since when (0 = off). */
    var tracking: Boolean get() = p.getBoolean("tracking", false); set(v) = put("tracking", v)
    var trackingSince: Long get() = p.getLong("trackingSince", 0L); set(v) = put("trackingSince", v)

    var mapName: String get() = str("mapName"); set(v) = put("mapName", v)
    var mapTracks: Boolean get() = p.getBoolean("mapTracks", true); set(v) = put("mapTracks", v)
    var mapLabels: Boolean get() = p.getBoolean("mapLabels", true); set(v) = put("mapLabels", v)
}

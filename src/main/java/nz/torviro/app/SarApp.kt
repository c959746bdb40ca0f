package nz.torviro.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Network
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration

/** The App: one Prefs, log, Server choice, API client and position queue for every screen. */
class SarApp : Application() {
    lateinit var prefs: Prefs private set
    lateinit var log: AppLog private set
    lateinit var servers: ServerFinder private set
    lateinit var api: Api private set
    lateinit var queue: PositionQueue private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        log = AppLog(File(filesDir, "logs"))
        servers = ServerFinder(log)
        api = Api(prefs, servers, log)
        queue = PositionQueue(this)
        channels()
        // The map's tiles are kept in the App's own folder: downloaded areas stay for a year.
        Configuration.getInstance().apply {
            userAgentValue = "TorviRo App 2.0.0"
            osmdroidBasePath = File(filesDir, "osmdroid")
            osmdroidTileCache = File(filesDir, "osmdroid/tiles")
        }
        if (prefs.loggedIn) PushLine.start(this)
    }

    private fun channels() {
        val nm = getSystemService(NotificationManager::class.java)
        val sound = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        nm.createNotificationChannel(NotificationChannel("sar_log", "Log entries for me or my Team",
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            setSound(Uri.parse("android.resource://$packageName/${R.raw.sar_log}"), sound)
        })
        nm.createNotificationChannel(NotificationChannel("sar_logincode", "Web login codes",
            NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(Tracking.CHANNEL, "Sending my position",
            NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * "Log in again" with the kept login, over [network] (null: the phone's default one). A refusal
     * by the Server is a [LoginRejectedException]; no connection stays the exception it was.
     */
    suspend fun keptLogin(host: String, network: Network?) = withContext(Dispatchers.IO) {
        servers.network = network
        try {
            api.loginNew(host, prefs.keptGroup, prefs.keptLogin, prefs.keptPassword)
        } catch (e: ApiException) {
            if (e.code != 401) throw e
            throw LoginRejectedException(e.message ?: "Login rejected", deauthorized = prefs.keptInvite)
        }
    }

    companion object {
        lateinit var instance: SarApp private set
    }
}

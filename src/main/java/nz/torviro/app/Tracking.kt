package nz.torviro.app

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** What the position sending shows on the You tab and the Home screen. */
data class TrackingState(
    val running: Boolean = false,
    val lastFix: Long = 0,
    val accuracy: Float = 0f,
    val lastSent: Long = 0,
    val queued: Int = 0,
    val message: String = "",
    val notStarted: String = "",
    val gpsOff: Boolean = false,
    val askContinue: Boolean = false,
)

/** The work done while logged in: sending my position ([TrackingService]) and the push line. */
object Tracking {
    const val CHANNEL = "sar_tracking"
    /** After this long since "Send my position" was switched on, sending pauses and asks. */
    const val ASK_AFTER_MS = 8 * 3600 * 1000L
    /** How often the GPS gives a fix while sending. */
    const val FIX_EVERY_MS = 10_000L
    /** The most positions sent in one call. */
    const val BATCH = 200

    val state = MutableStateFlow(TrackingState())
    val status: StateFlow<TrackingState> = state

    /** The newest own GPS fix. */
    @Volatile var lastFix: Location? = null

    private fun granted(context: Context) = ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Starts or stops sending as the switch, the permission and the login say. */
    fun update(context: Context) {
        val app = context.applicationContext as SarApp
        val p = app.prefs
        if (p.loggedIn) PushLine.start(app)
        val why = when {
            !p.loggedIn -> "Not logged in."
            !granted(app) -> "The App needs the location permission."
            else -> ""
        }
        val send = p.tracking && why.isEmpty() && !state.value.askContinue
        val gpsOff = send && !app.getSystemService(LocationManager::class.java)
            .isProviderEnabled(LocationManager.GPS_PROVIDER)
        state.value = state.value.copy(notStarted = if (p.tracking) why else "", gpsOff = gpsOff)
        val service = Intent(app, TrackingService::class.java)
        if (!send) { app.stopService(service); return }
        try {
            ContextCompat.startForegroundService(app, service)
        } catch (e: Exception) {
            state.value = state.value.copy(notStarted = "Not started: ${e.message}")
        }
    }

    /** Logged out: sending and the push line stop. */
    fun shutDown(app: SarApp) {
        app.stopService(Intent(app, TrackingService::class.java))
        PushLine.stop()
        state.value = TrackingState()
    }

    /** "I am still searching": a new period starts. */
    fun keepSending(app: SarApp) {
        app.prefs.trackingSince = System.currentTimeMillis()
        state.value = state.value.copy(askContinue = false)
        update(app)
    }

    /** "Stop sending": the switch goes off. */
    fun stopSending(app: SarApp) {
        app.prefs.tracking = false
        app.prefs.trackingSince = 0L
        state.value = state.value.copy(askContinue = false)
        update(app)
    }

    /** The newest position known: the own fix, or the phone's last known one. */
    fun lastLocation(context: Context): Location? {
        val own = lastFix
        if (!granted(context) && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return own
        val lm = context.getSystemService(LocationManager::class.java)
        val known = lm.getProviders(true).mapNotNull {
            try { lm.getLastKnownLocation(it) } catch (_: SecurityException) { null }
        }
        return (known + listOfNotNull(own)).maxByOrNull { it.time }
    }
}

/**
 * Sends my position: each GPS fix is kept in the queue under the current Operation, then the
 * queue is sent oldest first; what the Server did not take stays for the next fix.
 */
class TrackingService : Service(), LocationListener {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sending = Mutex()
    private var started = false
    private val app get() = application as SarApp

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(this, 5,
            Intent(this, MainActivity::class.java).putExtra("tab", 4),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, Tracking.CHANNEL)
            .setContentTitle("Sending my position").setContentText("TorviRo sends your position to your Team.")
            .setSmallIcon(R.drawable.ic_notification).setOngoing(true).setContentIntent(open).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIFICATION_ID, n)
        if (!started) {
            started = true
            try {
                getSystemService(LocationManager::class.java).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, Tracking.FIX_EVERY_MS, 0f, this, mainLooper)
                Tracking.state.value = Tracking.state.value.copy(running = true, message = "")
            } catch (e: SecurityException) {
                Tracking.state.value = Tracking.state.value.copy(message = "No location permission.")
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        Tracking.lastFix = l
        Tracking.state.value = Tracking.state.value.copy(lastFix = l.time, accuracy = if (l.hasAccuracy()) l.accuracy else 0f)
        val since = app.prefs.trackingSince
        if (since > 0 && System.currentTimeMillis() - since > Tracking.ASK_AFTER_MS) {
            // A long run: sending pauses until the user answers "still searching?".
            Tracking.state.value = Tracking.state.value.copy(askContinue = true)
            stopSelf()
            return
        }
        scope.launch {
            app.queue.add(l, OpsRef.current(app.prefs))
            send()
        }
    }

    private fun send() {
        if (!sending.tryLock()) return
        try {
            while (true) {
                val ref = OpsRef.current(app.prefs)
                val batch = app.queue.oldest(Tracking.BATCH, ref)
                if (batch.ids.isEmpty()) break
                val accepted = app.api.positions(batch.json, ref)
                app.queue.delete(batch.ids.take(accepted))
                Tracking.state.value = Tracking.state.value.copy(lastSent = System.currentTimeMillis(), message = "")
                if (accepted < batch.ids.size) break
            }
        } catch (e: Exception) {
            Tracking.state.value = Tracking.state.value.copy(
                message = "Not sent (${e.message ?: e.javaClass.simpleName}): kept on the phone.")
        } finally {
            Tracking.state.value = Tracking.state.value.copy(queued = app.queue.count())
            sending.unlock()
        }
    }

    override fun onDestroy() {
        try { getSystemService(LocationManager::class.java).removeUpdates(this) } catch (_: Exception) {}
        scope.cancel()
        Tracking.state.value = Tracking.state.value.copy(running = false)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 9
    }
}

package nz.torviro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the Server's push line ([Api.events]) open while logged in, opened again after an error or
 * a timeout, and hands each topic list on.
 */
object PushLine {
    /** The pause before the line is opened again. */
    const val PAUSE_MS = 10_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    fun start(app: SarApp) {
        if (job?.isActive == true) return
        job = scope.launch {
            val me = coroutineContext[Job]!!
            while (isActive && app.prefs.loggedIn) {
                val key = app.api.currentServerKey()
                try {
                    app.api.events({ app.log.i("Push line open on $it") }, { topics -> handle(app, topics) },
                        { k -> me.isActive && app.prefs.loggedIn && k == key && key == app.api.currentServerKey() })
                } catch (e: Exception) {
                    app.log.w("Push line: ${e.message ?: e.javaClass.simpleName}")
                }
                delay(PAUSE_MS)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel(); job = null
    }

    /** Topics: "log" (a Log entry for me or my Team), "ops" (an Operation opened or closed), login codes. */
    fun handle(app: SarApp, topics: List<String>) {
        LoginCodes.onPush(app, topics)
        if ("log" in topics) LogWatch.check(app)
        if ("ops" in topics) OpsWatch.check(app)
    }
}

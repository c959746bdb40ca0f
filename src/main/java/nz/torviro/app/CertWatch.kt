package nz.torviro.app

import kotlinx.coroutines.flow.MutableStateFlow

/** Certificate changes waiting for the user's decision. */
object CertWatch {
    /**
     * Null means no certificate change is waiting for a decision.
     */
    val changed = MutableStateFlow<CertChange?>(null)

    val notNow = MutableStateFlow("")

    /** Trust the server's new certificate: from now on, it is what counts. */
    fun trust(app: SarApp, c: CertChange) {
        app.prefs.setPin(c.pinKey, c.newFp)
        app.log.i("Local Server ${c.pinKey}: its new certificate is trusted from now on (the user said so)")
        // Cleared only if still the shown change, so a newer one stays.
        if (changed.value == c) changed.value = null
    }
}

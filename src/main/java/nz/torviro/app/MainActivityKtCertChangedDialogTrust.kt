package nz.torviro.app

/**
 * Forwards the change to CertWatch.trust without checks of its own.
 */
fun trustCertChange(app: SarApp, change: CertChange) {
    CertWatch.trust(app, change)
}

package nz.torviro.app

/**
 * All checking is left to OpsWatch.check.
 */
fun checkOps(app: SarApp) {
    OpsWatch.check(app)
}

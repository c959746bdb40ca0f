/*
 * Calls app.api.pairRequest with true and drops any Exception it throws, so the caller always goes
 * on.
 */
package nz.torviro.app

internal suspend fun cancelPairRequest(app: SarApp) {
    try {
        app.api.pairRequest(true)
    } catch (e: Exception) {
    }
}

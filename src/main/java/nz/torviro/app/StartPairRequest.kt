/*
 * Calls app.api.pairRequest with false, where cancelPairRequest passes true.
 */
package nz.torviro.app

internal suspend fun startPairRequest(app: SarApp) = app.api.pairRequest(false)

/*
 * Returns whatever app.api.pairRequestState gives back, with no handling of its own.
 */
package nz.torviro.app

internal suspend fun pairRequestState(app: SarApp) = app.api.pairRequestState()

/*
 * Sends the current pairing code to app.api.pair, whose answer completePairing reads.
 */
package nz.torviro.app

import androidx.compose.runtime.MutableState

internal suspend fun pairWithCode(app: SarApp, pairCode: MutableState<String>) =
    app.api.pair(pairCode.value)

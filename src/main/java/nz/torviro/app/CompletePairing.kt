/*
 * Redeems the typed pairing code with the Server and builds a CodeAccount from the answer. The
 * account is stored through LoginCodes, accounts is reloaded from prefs, and the pairing input is
 * reset. Any Exception ends as a message in note, and the outer finally always clears busy.
 */
package nz.torviro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completePairing(
    app: SarApp,
    pairCode: MutableState<String>,
    accounts: MutableState<List<CodeAccount>>,
    waiting: MutableState<Boolean>,
    pairing: MutableState<Boolean>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        try {
            val answer = withContext(Dispatchers.IO) { pairWithCode(app, pairCode) }
            val account = CodeAccount(
                answer.optString("server"),
                answer.optInt("group"),
                answer.optString("login"),
                answer.optString("secret"),
                System.currentTimeMillis(),
            )
            // A secret that is not exactly 40 characters is rejected before anything is stored.
            if (account.secret.length != 40) {
                throw Exception("The Server's answer has no secret")
            }
            LoginCodes.add(app.prefs, account)
            accounts.value = LoginCodes.accounts(app.prefs)
            app.log.i(
                "Login codes: paired for Group ${account.group}, " +
                    "${account.login} on ${account.server}",
            )
            // A pair request still waiting is withdrawn now that code pairing has succeeded.
            if (waiting.value) {
                waiting.value = false
                withContext(Dispatchers.IO) { cancelPairRequest(app) }
            }
            pairing.value = false
            pairCode.value = ""
            note.value = "Paired: when the web site asks for the code, tap " +
                "'Show the web login code'."
        } catch (e: Exception) {
            note.value = e.message ?: "No connection to the Server"
        }
    } finally {
        busy.value = false
    }
}

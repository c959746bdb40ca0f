package nz.torviro.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Chooses the first listed operation at the Server, by its name and ops ID.
 */
class OpsChoice(
    private val app: SarApp,
    private val list: MutableState<List<JSONObject>>,
) {
    /**
     * Throws on an empty list or a missing name; a missing opsId becomes "".
     */
    suspend operator fun invoke(): JSONObject =
        app.api.chooseOps(list.value[0].getString("name"), list.value[0].optString("opsId"))
}

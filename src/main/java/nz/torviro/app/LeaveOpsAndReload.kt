package nz.torviro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Leaves the current operation; on success bumps the reload counter,
// on error shows why leaving failed.
internal suspend fun leaveOpsAndReload(
    app: SarApp, reload: MutableIntState, leaveError: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            app.api.leaveOps()
        }
        // Bumped only after a successful leave, so readers keyed on it reload just then.
        reload.intValue++
    } catch (e: Exception) {
        // A later successful leave does not clear this message.
        leaveError.value = "Not left: " + (e.message ?: "no connection to the Server")
    }
}

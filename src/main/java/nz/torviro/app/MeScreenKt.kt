package nz.torviro.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readResumeCount2(state: MutableIntState): Int {
    return state.intValue
}

// Bumps the resume counter every time the lifecycle resumes, until disposed.
private fun observeResumeCount(lifecycle: Lifecycle, state: MutableIntState, scope: DisposableEffectScope): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Lifecycle events arrive one at a time on the thread that dispatches them, so this
            // read-then-write is not interleaved with another resume event.
            state.intValue = state.intValue + 1
        }
    }
    // If the lifecycle is already RESUMED when the observer is added, the registry replays the
    // events up to that state, so ON_RESUME fires at once and the count goes up by 1 straight
    // away.
    lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it outliving the effect; without it, each new
    // composition of the effect would add another observer and every resume would be counted more
    // than once.
    return scope.onDispose { lifecycle.removeObserver(observer) }
}

private fun readFlag3(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readJson4(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun writeJson4(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun readText5(state: MutableState<String>): String {
    return state.value
}

private fun writeText5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText6(state: MutableState<String>): String {
    return state.value
}

private fun writeText6(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readJson5(state: MutableState<JSONObject?>): JSONObject? {
    return state.value
}

private fun writeJson5(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun readText13(state: MutableState<String>): String {
    return state.value
}

private fun writeText13(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText14(state: MutableState<String>): String {
    return state.value
}

private fun writeText14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCount7(state: MutableIntState): Int {
    return state.intValue
}

private fun writeCount7(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readConnection7(state: State<Connection>): Connection {
    return state.value
}

private fun readText7(state: MutableState<String>): String {
    return state.value
}

private fun writeText7(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag7Internal(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag7Internal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText9(state: MutableState<String>): String {
    return state.value
}

private fun writeText9(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText10(state: MutableState<String>): String {
    return state.value
}

private fun writeText10(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText11(state: MutableState<String>): String {
    return state.value
}

private fun writeText11(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText12(state: MutableState<String>): String {
    return state.value
}

private fun writeText12(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Local UI state and prefs are reset synchronously, before the leave work starts, so the screen
 * shows tracking off even while leaveOps is still running or if it later fails.
 */
private fun resetTrackingAndLeave(app: SarApp, context: Context, scope: CoroutineScope, text: MutableState<String>, flag: MutableState<Boolean>, count: MutableIntState) {
    writeText12(text, "")
    setFlag3(flag, false)
    app.prefs.tracking = false
    app.prefs.trackingSince = 0L
    // The prefs above are written first, so this call always runs with tracking already false.
    Tracking.update(context)
    // The function returns immediately; leaveOps runs in the caller's scope and is cancelled with
    // it.
    scope.launch { leaveOps(app, count, text) }
}

private fun setResumeCount2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readTrackingState(state: State<TrackingState>): TrackingState {
    return state.value
}

private fun readText2(state: State<String>): String {
    return state.value
}

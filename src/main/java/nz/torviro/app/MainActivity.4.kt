package nz.torviro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun loginScreenLambda27(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda30(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda33(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda36(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda39(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun loginScreenLambda40(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun loginScreenLambda42(state: MutableState<String>): String {
    return state.value
}

private fun loginScreenLambda45(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loginScreenLambda46(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun loginScreenLambda48(state: MutableState<String>): String {
    return state.value
}

private fun loginScreenLambda51(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loginScreenLambda52(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

fun loginScreenLambda54(state: MutableState<String>): String {
    return state.value
}

fun loginScreenLambda57(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loginScreenLambda58(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Marks the sign-in as running, clears the previous error and signs in in the background.
private fun loginClickHandler68(scope: CoroutineScope, inFlight: MutableState<Boolean>, error: MutableState<String>, onLoggedIn: () -> Unit, app: SarApp, endpoint: MutableState<String>, username: MutableState<String>, password: MutableState<String>) {
    // Set before the coroutine is launched, so the running flag is already true when this handler
    // returns, before any sign-in work begins.
    loginScreenLambda40(inFlight, true)
    // Clearing here keeps an error from an earlier attempt from showing while this one runs.
    loginScreenLambda43(error, "")
    scope.launch { loginCoroutine6(onLoggedIn, app, endpoint, username, password, error, inFlight) }
}

private fun loginScreenLambda72(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun loginScreenLambda73(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Marks the sign-in as running, clears the previous error and signs in in the background.
private fun loginClickHandler92(scope: CoroutineScope, inFlight: MutableState<Boolean>, error: MutableState<String>, app: SarApp, onLoggedIn: () -> Unit, endpoint: MutableState<String>, username: MutableState<String>, password: MutableState<String>, set2FaHint: MutableState<String>, set2FaCode: MutableState<String>) {
    loginScreenLambda40(inFlight, true)
    loginScreenLambda43(error, "")
    // Unlike the other handler, this one also hands the second-factor hint and code states to the
    // coroutine.
    scope.launch { loginCoroutine20(app, onLoggedIn, endpoint, username, password, set2FaHint, set2FaCode, error, inFlight) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServerField(host: String, onChange: (String) -> Unit, help: String) {
    // remember keeps the open flag across recompositions; the menu starts closed.
    val open = remember { mutableStateOf(false) }
    val state = open
    val expanded = serverFieldLambda98(state)
    val onExpandedChange = { value: Boolean ->
        serverFieldLambda99(state, value)
    }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange
    ) {
        // Input is trimmed on every keystroke, so leading or trailing spaces never reach onChange.
        // PrimaryEditable lets the same field be typed into and also open the menu.
        OutlinedTextField(value = host, onValueChange = { onChange(it.trim()) }, modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable, true), label = { Text("Server") }, trailingIcon = { serverFieldTrailingIcon(state) }, supportingText = { serverFieldSupporting(help) }, singleLine = true)
        val z = serverFieldLambda98(state)
        // Tapping outside the menu sets the shared flag to false, which closes it.
        ExposedDropdownMenu(expanded = z, onDismissRequest = { serverFieldLambda99(state, false) }) {
            serverFieldMenuContent(onChange, state)
        }
    }
}

/**
 * Reading value from a composable subscribes that composable to changes, so writing the flag
 * triggers recomposition.
 */
fun serverFieldLambda98(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun serverFieldLambda99(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

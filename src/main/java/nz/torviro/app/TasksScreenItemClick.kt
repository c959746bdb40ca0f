package nz.torviro.app

import androidx.compose.runtime.MutableState

/** A tap on a Task: opens it, or closes it when it is the open one. One is open at a time. */
class TasksScreenItemClick(private val id: String, private val open: MutableState<String>) : () -> Unit {
    override fun invoke() {
        open.value = if (open.value == id) "" else id
    }
}

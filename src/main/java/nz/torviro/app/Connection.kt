package nz.torviro.app

/** Connection status: which host answered, or why nothing works. */
data class Connection(
    val server: String = "",
    val ok: Boolean = false,
    val time: Long = 0,
    val error: String = ""
)

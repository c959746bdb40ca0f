package nz.torviro.app

/**
 * A paired code account, as seen from this phone.
 */
data class CodeAccount(val server: String, val group: Int, val login: String, val secret: String, val paired: Long)

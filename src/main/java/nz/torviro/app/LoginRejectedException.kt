package nz.torviro.app

/**
 * The Server refused the login (as opposed to not answering). [deauthorized]: the login itself
 * was withdrawn, e.g. a kept invitation login that no longer works.
 */
class LoginRejectedException(message: String, val deauthorized: Boolean = false) : Exception(message)

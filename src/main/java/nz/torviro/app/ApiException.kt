/*
 * An exception that carries an integer code alongside its message.
 */
package nz.torviro.app

class ApiException(val code: Int, message: String) : Exception(message)

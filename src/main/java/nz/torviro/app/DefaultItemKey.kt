/*
 * Function object that maps every item to a null key.
 */
package nz.torviro.app

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Adapts a per-item content-type function to index lookups in items.
 */
package nz.torviro.app

class ItemContentTypeLambda(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

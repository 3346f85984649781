/*
 * Turns a per-item key function into an index-based key lookup over the given list.
 */
package com.zalrivel.app.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}

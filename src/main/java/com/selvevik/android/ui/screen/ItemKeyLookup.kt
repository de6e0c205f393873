/*
 * Turns a per-item key function into an index-based lookup over the items.
 */
package com.selvevik.android.ui.screen

private fun itemKeyLookup(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any {
    return { index ->
        key(items[index])
    }
}

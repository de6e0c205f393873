/*
 * Turns a per-item content-type function into an index-based lookup over the items.
 */
package com.selvevik.android.ui.screen

private fun itemContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
    return { index ->
        contentType(items[index])
    }
}

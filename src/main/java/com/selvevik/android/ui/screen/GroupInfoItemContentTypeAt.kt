/*
 * Turns an index into the content type of the item at that position.
 */
package com.selvevik.android.ui.screen

private class GroupInfoItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }

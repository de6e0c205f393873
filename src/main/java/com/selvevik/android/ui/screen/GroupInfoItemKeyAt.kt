/*
 * Turns an index into the key of the item at that position.
 */
package com.selvevik.android.ui.screen

private class GroupInfoItemKeyAt(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }

/*
 * A key function that returns null for every item, ignoring its argument.
 */
package com.selvevik.android.ui.screen

private object GroupInfoItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

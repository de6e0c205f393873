/*
 * Returns null for every item, so all list items share one content type.
 */
package com.selvevik.android.ui.screen

object FilesListDefaultContentType : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? {
        return null
    }
}

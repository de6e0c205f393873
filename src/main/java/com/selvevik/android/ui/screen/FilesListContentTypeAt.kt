/*
 * Turns a per-record content-type function into a by-index lookup over items and passes a null
 * type through unchanged.
 */
package com.selvevik.android.ui.screen

class FilesListContentTypeAt(private val contentType: (MessengerRepository.AttachmentRecord) -> Any?, private val items: List<MessengerRepository.AttachmentRecord>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

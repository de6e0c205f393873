/*
 * Turns a per-record key function into a by-index lookup over items, and an out-of-range index
 * throws.
 */
package com.selvevik.android.ui.screen

class FilesListKeyAt(private val key: (MessengerRepository.AttachmentRecord) -> Any, private val items: List<MessengerRepository.AttachmentRecord>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}

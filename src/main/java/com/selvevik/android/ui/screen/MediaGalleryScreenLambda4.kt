/*
 * Stores the same seven entry arguments as its Content20 counterpart, but hands them to
 * MediaGalleryScreenContent4 when Compose invokes it with a Composer.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.Composer

@Suppress("FunctionName")
class MediaGalleryScreenLambda4(
    private val items: List<MessengerRepository.AttachmentRecord>,
    private val title: String,
    private val subtitle: String,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val index: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The argument order must match MediaGalleryScreenContent4's parameters, ending with the
     * composer and the changed flags as received.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        MediaGalleryScreenContent4(items, title, subtitle, selected, enabled, onClick, index, composer, changed)
    }
}

/*
 * Holds one gallery entry's records, labels, selection and enabled flags, click callback and
 * position, and replays them into MediaGalleryScreenContent20 when Compose calls it as a
 * (Composer, Int) function.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.Composer

@Suppress("FunctionName")
class MediaGalleryScreenLambda20(
    private val items: List<MessengerRepository.AttachmentRecord>,
    private val title: String,
    private val subtitle: String,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val index: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured values go through in declaration order, with the composer and changed flags
     * added last.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        MediaGalleryScreenContent20(items, title, subtitle, selected, enabled, onClick, index, composer, changed)
    }
}

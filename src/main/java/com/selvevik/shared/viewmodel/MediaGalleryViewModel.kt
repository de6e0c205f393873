/*
 * Keeps one chat's media gallery state as three separately paged lists (media, files, links) with
 * one shared loading flag and error in a single immutable State held by a StateFlow. switchTab
 * changes the visible tab and fetches a first page only when that tab has never loaded anything.
 * loadMore fetches the next page for the current tab from MessengerApi on the given scope and
 * appends it. Each list keeps its own cursor and end flag, so moving between tabs keeps pages
 * already loaded.
 */
package com.selvevik.shared.viewmodel

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.LinkItem
import com.selvevik.shared.model.MediaItem
import com.selvevik.shared.model.MediaTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Медиа-галерея чата. Три таба (Медиа/Файлы/Ссылки),
 * пагинация по курсору, ленивая подгрузка при переключении таба.
 */
class MediaGalleryViewModel(
    private val api: MessengerApi,
    private val chatId: Long,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Snapshot emitted to observers; each tab has its own cursor and end flag, while loading and
     * error are shared by all tabs.
     */
    data class State(
        val tab: MediaTab = MediaTab.MEDIA,
        val media: List<MediaItem> = emptyList(),
        val files: List<MediaItem> = emptyList(),
        val links: List<LinkItem> = emptyList(),
        val mediaCursor: Long? = null,
        val filesCursor: Long? = null,
        val linksCursor: Long? = null,
        val mediaEnd: Boolean = false,
        val filesEnd: Boolean = false,
        val linksEnd: Boolean = false,
        val loading: Boolean = false,
        val error: String? = null,
    )

    /**
     * Every change goes through update with copy, so observers always get a whole new State.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Choosing the tab already shown does nothing, so the list is not refetched.
     */
    fun switchTab(t: MediaTab) {
        if (_state.value.tab == t) return
        _state.update { it.copy(tab = t, error = null) }
        // If another load is running, loadMore returns at once and this tab stays empty until
        // loadMore is called again.
        if (tabIsEmpty(t)) loadMore()
    }

    fun loadMore() {
        // The snapshot taken here decides which tab and cursor the request uses, even if the tab
        // changes before the coroutine runs.
        val s = _state.value
        if (s.loading) return
        // Once a tab's end flag is set, that tab never fetches again.
        val end = when (s.tab) {
            MediaTab.MEDIA -> s.mediaEnd
            MediaTab.FILES -> s.filesEnd
            MediaTab.LINKS -> s.linksEnd
        }
        if (end) return
        // Set before the launch, so a second call made before the coroutine runs returns above.
        // Clears any earlier error so a retry starts clean.
        _state.update { it.copy(loading = true, error = null) }

        scope.launch {
            try {
                when (s.tab) {
                    MediaTab.MEDIA -> {
                        // On the first call the cursor is null. For example, a page with 20 items
                        // and nextCursor 57 appends the items and stores 57, and a later page with
                        // a null nextCursor sets mediaEnd.
                        val page = api.getChatMedia(chatId, MediaTab.MEDIA, s.mediaCursor)
                        _state.update {
                            it.copy(
                                media = it.media + page.items,
                                mediaCursor = page.nextCursor,
                                mediaEnd = page.nextCursor == null,
                            )
                        }
                    }
                    MediaTab.FILES -> {
                        val page = api.getChatMedia(chatId, MediaTab.FILES, s.filesCursor)
                        _state.update {
                            it.copy(
                                files = it.files + page.items,
                                filesCursor = page.nextCursor,
                                filesEnd = page.nextCursor == null,
                            )
                        }
                    }
                    MediaTab.LINKS -> {
                        val page = api.getChatLinks(chatId, s.linksCursor)
                        _state.update {
                            it.copy(
                                links = it.links + page.items,
                                linksCursor = page.nextCursor,
                                linksEnd = page.nextCursor == null,
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure leaves lists and cursors as they were, so the next loadMore asks for
                // the same page again.
                _state.update { it.copy(error = e.message ?: "load_failed") }
            } finally {
                // Runs on success and on failure, so loading never stays true after a request
                // ends.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * True only when nothing has loaded yet. A tab whose first page came back empty with a null
     * cursor counts as finished and is not fetched again.
     */
    private fun tabIsEmpty(t: MediaTab): Boolean = when (t) {
        MediaTab.MEDIA -> _state.value.media.isEmpty() && !_state.value.mediaEnd
        MediaTab.FILES -> _state.value.files.isEmpty() && !_state.value.filesEnd
        MediaTab.LINKS -> _state.value.links.isEmpty() && !_state.value.linksEnd
    }
}

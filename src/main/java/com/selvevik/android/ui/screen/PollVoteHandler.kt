/*
 * Casts a vote on the timeline item's poll by option index, then reloads the chat's polls into
 * shared Compose state, all in a launched coroutine.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Poll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PollVoteHandler(
    private val scope: CoroutineScope,
    private val api: MessengerApi,
    private val item: TimelineItem.PollItem,
    private val chatId: Long,
    private val pollsState: MutableState<List<Poll>>
) : (Int) -> Unit {
    override fun invoke(optIdx: Int) {
        scope.launch {
            try {
                api.votePoll(item.poll.id, optIdx)
                // Refetch happens only if the vote call returns; any exception leaves the state
                // untouched.
                pollsState.value = api.getPolls(chatId)
            } catch (e: Exception) {}
        }
    }
}

/*
 * Removes a member from a group chat when called as a no-argument callback. The kick request runs
 * in the given coroutine scope, so calling it returns at once.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import com.selvevik.shared.api.MessengerApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KickMemberAction(
    private val scope: CoroutineScope,
    private val api: MessengerApi,
    private val chatId: Long,
    private val member: MemberInfo,
    private val members: MutableState<List<MemberInfo>>
) : () -> Unit {
    override fun invoke() { kickMember() }

    private fun kickMember() {
                                scope.launch {
                                    try {
                                        api.kick(chatId, member.id)
                                        // This runs only after api.kick returns, and it builds a
                                        // new filtered list for the state. For example, kicking id
                                        // 7 from [3, 7, 9] leaves [3, 9].
                                        members.value = members.value.filter { it.id != member.id }
                                    } catch (e: Exception) {
                                        // A failed kick leaves the member list unchanged
                                    }
                                }
                            }
}

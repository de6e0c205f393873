/*
 * Suspends while the view model opens the chat with the given id.
 */
package com.selvevik.android.ui.screen

import com.selvevik.shared.viewmodel.ChatViewModel

suspend fun openChatRoutine(vm: ChatViewModel, chatId: Long) { vm.openChat(chatId) }

/*
 * Sends a partner's new contact nickname through the API, discarding any exception.
 */
package com.selvevik.android.ui.screen

import com.selvevik.shared.api.MessengerApi

// Failures are ignored; the nickname simply stays unchanged.
internal suspend fun updateNickname(api: MessengerApi, partnerId: Long, newName: String) {
    // Only Exception subclasses are caught here; Errors still propagate.
    try {
        api.setContactNickname(partnerId, newName)
    } catch (e: Exception) {
    }
}

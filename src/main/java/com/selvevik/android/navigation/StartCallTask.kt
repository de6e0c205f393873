/*
 * Starts a call to a partner through the call view model; any Exception is caught and printed, so
 * run never throws one.
 */
package com.selvevik.android.navigation

import com.selvevik.shared.viewmodel.CallViewModel

internal class StartCallTask(
    private val callVm: CallViewModel,
    private val partnerId: Long,
    private val type: String,
) {
    suspend fun run() {
        try {
            callVm.startCall(partnerId, type)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

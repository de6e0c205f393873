/*
 * Keeps an in-memory set of lowercased usernames.
 */
package com.selvevik.android.data

/**
 * Usernames marked as verified.
 *
 * Matching is case-insensitive and based on username only.
 */
object VerifiedPartners {
    private val verified = linkedSetOf<String>()

    /**
     * Both sides are lowercased, so "ABC" matches a stored "abc".
     */
    fun isVerified(username: String): Boolean =
        username.lowercase() in verified

    fun markVerified(username: String) {
        verified.add(username.lowercase())
    }
}

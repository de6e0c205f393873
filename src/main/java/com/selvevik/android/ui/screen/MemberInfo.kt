/*
 * Value holder for one member's id, username and role, compared field by field.
 */
package com.selvevik.android.ui.screen

data class MemberInfo(val id: Long, val username: String, val role: String)

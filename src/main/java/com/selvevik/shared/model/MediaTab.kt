/*
 * The three tabs of a chat's media gallery.
 */
package com.selvevik.shared.model

enum class MediaTab { MEDIA, FILES, LINKS }

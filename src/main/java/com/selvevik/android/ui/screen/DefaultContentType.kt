/*
 * A content-type callback that gives every item the same null type.
 */
package com.selvevik.android.ui.screen

private fun defaultContentType(item: Any?): Nothing? = null

/*
 * Serializable template record whose trailing fields have defaults, so input that omits them still
 * decodes.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Template(
    val id: Int,
    val slug: String,
    val title: String,
    val category: String,
    val kind: String,
    val photos: Int,
    val credits: Int,
    val tag: String = "",
    val badge: String = "",
    val cover: String = "",
    val uses: Int = 0
) {
    /**
     * Case-sensitive exact match on kind.
     */
    val isVideo: Boolean get() = kind == "video"
}

/*
 * Holds one serializable category record decoded with kotlinx.serialization.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

/**
 * Only slug and title are required; absent fields decode to their defaults.
 */
@Serializable
data class Category(
    val slug: String,
    val title: String,
    val subtitle: String = "",
    val emoji: String = "",
    val cover: String = "",
    val count: Int = 0
)

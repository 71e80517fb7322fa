/*
 * Upload result where only url is required; missing dimensions decode as zero.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val url: String,
    val width: Int = 0,
    val height: Int = 0
)

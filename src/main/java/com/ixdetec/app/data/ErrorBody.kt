package com.ixdetec.app.data

import kotlinx.serialization.Serializable

/**
 * Error response body: {"detail": "..."}
 */
@Serializable
data class ErrorBody(
    val detail: String = ""
)

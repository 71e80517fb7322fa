/*
 * Serializable wrapper pairing one Job with an optional credits count, null when absent.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JobResponse(
    val job: Job,
    val credits: Int? = null
)

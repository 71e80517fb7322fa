/*
 * Serializable list of Job records; a missing jobs field decodes as empty.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JobsResponse(
    val jobs: List<Job> = emptyList()
)

/*
 * Holds one serialized job; any field but id may be absent and then takes its default.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Job(
    val id: Int,
    val template: String = "",
    val kind: String = "image",
    val status: String = "queued",
    val result: String = "",
    val thumb: String = "",
    val error: String = "",
    val credits: Int = 0,
    val created_at: String = "",
    val duration_ms: Int = 0
) {
    /**
     * Exact, case-sensitive status match; any other status value leaves both flags false.
     */
    val isDone: Boolean get() = status == "done"
    val isFailed: Boolean get() = status == "failed"
}

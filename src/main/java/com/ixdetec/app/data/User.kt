/*
 * Serializable user record; every field except id and phone takes its default when absent from
 * decoded input.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val phone: String,
    val name: String = "",
    val credits: Int = 0,
    val trial_used: Boolean = false,
    val created_at: String = ""
)

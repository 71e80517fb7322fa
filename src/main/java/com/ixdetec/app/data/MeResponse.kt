/*
 * Serializable pairing of a User with demo_mode, which decodes false when absent.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: User,
    val demo_mode: Boolean = false
)

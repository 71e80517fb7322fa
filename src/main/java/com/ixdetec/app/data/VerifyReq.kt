/*
 * Serializable phone-and-code pair, with name left null when not supplied.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VerifyReq(
    val phone: String,
    val code: String,
    val name: String? = null
)

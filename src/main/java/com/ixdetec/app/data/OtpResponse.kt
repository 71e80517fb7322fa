/*
 * Response model where missing JSON fields default to ok true, ttl 300, empty hint and null
 * devCode, which is read from key dev_code.
 */
package com.ixdetec.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpResponse(
    val ok: Boolean = true,
    @SerialName("dev_code") val devCode: String? = null,
    val ttl: Int = 300,
    val hint: String = ""
)

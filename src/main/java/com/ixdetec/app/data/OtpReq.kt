/*
 * Request body holding one phone string, serialized with kotlinx.serialization.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable data class OtpReq(val phone: String)

/*
 * Serializable credit pack; JSON price_inr maps to priceInr, and absent kind, days or badge take
 * their defaults.
 */
package com.ixdetec.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Pack(
    val code: String,
    val title: String,
    val credits: Int,
    @SerialName("price_inr") val priceInr: Int,
    val kind: String = "one_time",
    val days: Int = 0,
    val badge: String = "",
)

/*
 * Holds a serializable wallet with a credit balance, trial state and price, and packs.
 */
package com.ixdetec.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to these defaults, such as zero credits and a trial price of 5.
 */
@Serializable data class Wallet(
  val credits: Int = 0,
  val trial_used: Boolean = false,
  @SerialName("trial_price") val trialPrice: Int = 5,
  val packs: List<Pack> = emptyList()
)

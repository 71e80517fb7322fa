/*
 * Serializable purchase result; absent fields decode as ok true, zero counts, null user.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseResponse(
  val ok: Boolean = true,
  val credits: Int = 0,
  val added: Int = 0,
  val user: User? = null
)

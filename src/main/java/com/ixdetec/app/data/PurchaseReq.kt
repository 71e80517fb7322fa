/*
 * Serializable purchase request carrying a pack name; method defaults to "demo" when omitted.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseReq(
  val pack: String,
  val method: String = "demo"
)

/*
 * Serializable user and job counts; either field decodes to zero when absent.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StatsResponse(
  val users: Int = 0,
  val jobs: Int = 0
)

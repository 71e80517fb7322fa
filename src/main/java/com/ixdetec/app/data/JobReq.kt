/*
 * Serializable request pairing a template with its inputs; neither field has a default.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JobReq(val template: String, val inputs: List<String>)

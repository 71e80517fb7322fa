/*
 * Request body holding one name string, serialized with kotlinx.serialization.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable data class NameReq(val name: String)

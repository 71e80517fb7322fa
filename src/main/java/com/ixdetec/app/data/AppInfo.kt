/*
 * Holds a serializable app name and tagline; absent fields take the defaults.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val name: String = "Ixdetec",
    val tagline: String = "",
)

/*
 * Serializable app catalog whose fields all carry defaults, so keys absent from input decode to
 * those defaults instead of failing.
 */
package com.ixdetec.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Catalog(
    val app: AppInfo = AppInfo(), val banner: String = "",
    val demo_mode: Boolean = false,
    val categories: List<Category> = emptyList(),
    val templates: List<Template> = emptyList()
)

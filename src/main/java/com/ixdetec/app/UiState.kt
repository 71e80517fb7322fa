/*
 * Keeps all screen state in one immutable snapshot: the current screen, sign-in and code progress,
 * the chosen catalog category and template, the photos and upload, the jobs, the wallet and any
 * message.
 */
package com.ixdetec.app

import com.ixdetec.app.data.Catalog
import com.ixdetec.app.data.Job
import com.ixdetec.app.data.Template
import com.ixdetec.app.data.User
import com.ixdetec.app.data.Wallet

/**
 * The defaults describe start-up: the splash screen, category "all", and nothing loaded or signed
 * in; as a data class, it changes through modified copies.
 */
data class UiState(
    val screen: Screen = Screen.Splash,
    val user: User? = null,
    val demo: Boolean = false,
    val catalog: Catalog? = null,
    val category: String = "all",
    val template: Template? = null,
    val photos: List<Photo> = emptyList(),
    val uploading: Boolean = false,
    val job: Job? = null,
    val jobs: List<Job> = emptyList(),
    val wallet: Wallet? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val serverUrl: String = "",
    val otpSent: Boolean = false,
    val devCode: String? = null,
    val signedIn: Boolean = false,
)

@file:JvmName("PrefsKt")

package com.ixdetec.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, since only one DataStore per file name may be active in a process.
 */
val Context.store: DataStore<Preferences> by preferencesDataStore(name = "ixdetec")

/*
 * Reads and writes three settings in one Preferences DataStore reached through a Context
 * extension. Each getter suspends for the first snapshot of the data flow, returning current
 * values without observing later changes.
 */
package com.ixdetec.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * Declared at top level so every Prefs instance shares a single store for this file.
 */
val Context.store: DataStore<Preferences> by preferencesDataStore(name = "ixdetec")

/** Tiny settings store: auth token, backend URL and an onboarding flag. */
class Prefs(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val baseKey = stringPreferencesKey("base_url")
    private val onboardKey = booleanPreferencesKey("onboarded")

    suspend fun token(): String? = context.store.data.first()[tokenKey]
    suspend fun baseUrl(): String? = context.store.data.first()[baseKey]
    // Absent until setOnboarded runs, so a first launch reads false.
    suspend fun onboarded(): Boolean = context.store.data.first()[onboardKey] ?: false

    suspend fun saveToken(value: String?) {
        // A null value removes the stored token instead of writing one.
        context.store.edit { p -> value?.let { p[tokenKey] = it } ?: p.remove(tokenKey) }
    }
    suspend fun saveBaseUrl(value: String) { context.store.edit { it[baseKey] = value } }
    suspend fun setOnboarded() { context.store.edit { it[onboardKey] = true } }
}

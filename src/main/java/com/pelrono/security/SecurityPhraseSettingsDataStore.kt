/*
 * Stores a security phrase and its enabled flag in a Preferences DataStore behind the repository
 * interface. Reads map each preferences snapshot to a configuration, or to null when no usable
 * phrase exists. Writes put both values in one edit. The DataStore comes from a Context extension
 * property so that callers share one store per file name.
 */
package com.pelrono.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.pelrono.core.security.SecurityPhraseConfiguration
import com.pelrono.core.security.SecurityPhraseSettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SecurityPhraseSettingsDataStore(
    private val context: Context,
) : SecurityPhraseSettingsRepository {
    // A missing or blank phrase means no configuration has been saved.
    override val configuration: Flow<SecurityPhraseConfiguration?> = context.securityPhraseDataStore.data.map { preferences ->
        preferences[PHRASE]
            ?.takeIf { it.isNotBlank() }
            ?.let { phrase ->
                SecurityPhraseConfiguration(
                    phrase = phrase,
                    enabled = preferences[ENABLED] ?: true,
                )
            }
    }

    /**
     * Suspends until the DataStore emits its current snapshot, returns it and stops collecting.
     */
    override suspend fun loadConfiguration(): SecurityPhraseConfiguration? = configuration.first()

    override suspend fun saveConfiguration(configuration: SecurityPhraseConfiguration) {
        // Both keys change in one atomic edit, so readers never see a new phrase with an old flag.
        // A blank phrase is still written, and the configuration flow then reads it as null.
        context.securityPhraseDataStore.edit { preferences ->
            preferences[PHRASE] = configuration.phrase
            preferences[ENABLED] = configuration.enabled
        }
    }

    private companion object {
        val PHRASE = stringPreferencesKey("phrase")
        val ENABLED = booleanPreferencesKey("enabled")
    }
}

private const val SECURITY_PHRASE_SETTINGS_NAME = "security_phrase_settings"

/**
 * The preferencesDataStore delegate sits at top level so that only one DataStore exists for this
 * file name, since two active stores on the same file fail.
 */
internal val Context.securityPhraseDataStore: DataStore<Preferences> by preferencesDataStore(name = SECURITY_PHRASE_SETTINGS_NAME)

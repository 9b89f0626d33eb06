@file:JvmName("SecurityPhraseSettingsDataStoreKt")

package com.pelrono.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * This names the preferences file on disk; changing it leaves earlier settings unread.
 */
private const val SECURITY_PHRASE_SETTINGS_NAME = "security_phrase_settings"

internal val Context.securityPhraseDataStore: DataStore<Preferences> by preferencesDataStore(name = SECURITY_PHRASE_SETTINGS_NAME)

/*
 * Reads the security phrase configuration as a flow or a one-off suspending load, and saves it;
 * both reads are nullable, so callers must handle an absent configuration.
 */
package com.pelrono.core.security

import kotlinx.coroutines.flow.Flow

interface SecurityPhraseSettingsRepository {
    val configuration: Flow<SecurityPhraseConfiguration?>

    suspend fun loadConfiguration(): SecurityPhraseConfiguration?
    suspend fun saveConfiguration(configuration: SecurityPhraseConfiguration)
}

/*
 * A phrase detector is started with a configuration, stopped explicitly, and observed through a
 * state flow.
 */
package com.pelrono.core.security

import kotlinx.coroutines.flow.Flow

interface SecurityPhraseDetector {
    val state: Flow<SecurityPhraseDetectorState>
    suspend fun start(configuration: SecurityPhraseConfiguration)
    suspend fun stop()
}

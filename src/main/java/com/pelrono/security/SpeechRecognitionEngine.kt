/*
 * Speech recognizer contract: events arrive on a flow between suspending start and stop calls.
 */
package com.pelrono.security

import kotlinx.coroutines.flow.Flow

interface SpeechRecognitionEngine {
    val events: Flow<SpeechRecognitionEvent>
    fun isAvailable(): Boolean

    suspend fun startListening()
    suspend fun stopListening()
}

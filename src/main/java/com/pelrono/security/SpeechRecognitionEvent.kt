/*
 * Speech recognition events as one closed set: ready, partial and final transcribed text, end of
 * speech, and an error that carries a SecurityPhraseDetectorError.
 */
package com.pelrono.security

import com.pelrono.core.security.SecurityPhraseDetectorError

sealed interface SpeechRecognitionEvent {
    data object Ready : SpeechRecognitionEvent

    data class PartialResult(val text: String) : SpeechRecognitionEvent

    data class FinalResult(val text: String) : SpeechRecognitionEvent

    data object EndOfSpeech : SpeechRecognitionEvent

    data class Error(val error: SecurityPhraseDetectorError) : SpeechRecognitionEvent
}

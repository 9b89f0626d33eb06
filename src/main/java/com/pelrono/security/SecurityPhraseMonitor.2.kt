package com.pelrono.security

import com.pelrono.core.security.SecurityPhraseDetectorError
import com.pelrono.core.security.SecurityPhraseDetectorState

private const val CONTROLLED_TEST_TIMEOUT_MILLIS = 8_000L

private const val LISTENING_RECOVERY_GRACE_MILLIS = 5_000L

internal fun SecurityPhraseDetectorState.nameForDiagnostic(): String {
    return when (this) {
        SecurityPhraseDetectorState.Idle -> "IDLE"
        SecurityPhraseDetectorState.Starting -> "STARTING"
        SecurityPhraseDetectorState.Listening -> "LISTENING"
        SecurityPhraseDetectorState.Restarting -> "RESTARTING"
        SecurityPhraseDetectorState.Detected -> "DETECTED"
        is SecurityPhraseDetectorState.Unavailable -> "UNAVAILABLE_${reason.name}"
        is SecurityPhraseDetectorState.Failed -> "FAILED_${error.name}"
    }
}

internal fun SecurityPhraseDetectorState.isRecoveringState(): Boolean {
    return when (this) {
        SecurityPhraseDetectorState.Starting,
        SecurityPhraseDetectorState.Restarting -> true
        is SecurityPhraseDetectorState.Failed -> error.isRecoverable()
        SecurityPhraseDetectorState.Idle,
        SecurityPhraseDetectorState.Listening,
        SecurityPhraseDetectorState.Detected,
        is SecurityPhraseDetectorState.Unavailable -> false
    }
}

private fun SecurityPhraseDetectorError.isRecoverable(): Boolean {
    return when (this) {
        SecurityPhraseDetectorError.CLIENT,
        SecurityPhraseDetectorError.NO_MATCH,
        SecurityPhraseDetectorError.SPEECH_TIMEOUT,
        SecurityPhraseDetectorError.NETWORK,
        SecurityPhraseDetectorError.RECOGNIZER_BUSY,
        -> true

        else -> false
    }
}

internal fun SecurityPhraseDetectorState.restartReason(
    previous: SecurityPhraseDetectorState,
    lastError: String,
): String {
    return when {
        this is SecurityPhraseDetectorState.Failed -> error.name
        this == SecurityPhraseDetectorState.Restarting &&
            previous is SecurityPhraseDetectorState.Failed -> lastError
        this == SecurityPhraseDetectorState.Restarting -> "Fim de fala, silêncio ou processamento do recognizer"
        this == SecurityPhraseDetectorState.Starting -> "Inicialização do recognizer"
        else -> "Sem reinício registrado"
    }
}

// Keeps only the first and last letter of each word visible.
internal fun maskPhrase(phrase: String): String {
    return phrase
        .split(" ")
        .filter(String::isNotBlank)
        .joinToString(" ") { word ->
            when {
                word.length <= 2 -> "*".repeat(word.length)
                else -> "${word.first()}${"*".repeat(word.length - 2)}${word.last()}"
            }
        }
}

/*
 * Five payload-free phases plus Unavailable, which carries a reason, and Failed, which carries an
 * error, make up the states a security phrase detector reports; because the interface is sealed, a
 * when over it can cover every case without an else branch.
 */
package com.pelrono.core.security

sealed interface SecurityPhraseDetectorState {
    data object Idle : SecurityPhraseDetectorState
    data object Starting : SecurityPhraseDetectorState
    data object Listening : SecurityPhraseDetectorState
    data object Detected : SecurityPhraseDetectorState
    data object Restarting : SecurityPhraseDetectorState
    data class Unavailable(
        val reason: SecurityPhraseUnavailableReason,
    ) : SecurityPhraseDetectorState

    data class Failed(val error: SecurityPhraseDetectorError) : SecurityPhraseDetectorState
}

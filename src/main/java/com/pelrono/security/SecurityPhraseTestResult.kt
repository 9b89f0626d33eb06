/*
 * Outcome of a phrase test request: started, or rejected with a message.
 */
package com.pelrono.security

sealed interface SecurityPhraseTestResult {
    data object Started : SecurityPhraseTestResult

    data class Rejected(val message: String) : SecurityPhraseTestResult
}

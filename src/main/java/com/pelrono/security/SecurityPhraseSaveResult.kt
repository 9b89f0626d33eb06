/*
 * Outcome of saving a phrase: saved with its masked form, or rejected with a message.
 */
package com.pelrono.security

sealed interface SecurityPhraseSaveResult {
    data class Saved(
        val phrase: String,
        val maskedPhrase: String,
    ) : SecurityPhraseSaveResult

    data class Rejected(val message: String) : SecurityPhraseSaveResult
}

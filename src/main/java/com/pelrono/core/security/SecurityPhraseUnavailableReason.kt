/*
 * Reasons a phrase detector can be Unavailable, carried by that state.
 */
package com.pelrono.core.security

enum class SecurityPhraseUnavailableReason {
    MISSING_CONFIGURATION,
    MISSING_PERMISSION,
    RECOGNIZER_UNAVAILABLE,
}

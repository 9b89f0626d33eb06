/*
 * The phrase to detect and whether detection is on, which defaults to enabled.
 */
package com.pelrono.core.security

data class SecurityPhraseConfiguration(
    val phrase: String,
    val enabled: Boolean = true,
)

/*
 * Carries one checked security requirement's outcome, every field as plain text.
 */
package com.pelrono.journey

data class SecurityRequirementRow(
    val name: String,
    val status: String,
    val severity: String,
    val reason: String,
    val recommendedAction: String,
    val checkedAt: String
)

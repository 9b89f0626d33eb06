/*
 * Immutable snapshot of one security check: which requirement, its severity and outcome, why, what
 * to do, and when.
 */
package com.pelrono.core.security

import java.time.Instant

data class SecurityRequirement(
    val id: SecurityRequirementId,
    val name: String,
    val description: String,
    val severity: SecuritySeverity,
    val status: SecurityRequirementStatus,
    val reason: String,
    val recommendedAction: String,
    val userFixable: Boolean,
    val checkedAt: Instant,
)

/*
 * Possible outcomes of a check, held in SecurityRequirement.status; no transitions are defined
 * here.
 */
package com.pelrono.core.security

enum class SecurityRequirementStatus {
    PASSED,
    PENDING,
    BLOCKED,
    DEGRADED,
    NOT_APPLICABLE,
}

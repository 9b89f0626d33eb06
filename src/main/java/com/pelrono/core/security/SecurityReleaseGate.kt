/*
 * Turns a list of security requirements into a release verdict: it sorts them by id name, splits
 * them into approved, pending and blocking lists by status and severity, picks an overall status
 * from those lists, and packages everything with one justification line per requirement and the
 * given timestamp.
 */
package com.pelrono.core.security

import java.time.Instant

class SecurityReleaseGate {
    fun evaluate(
        requirements: List<SecurityRequirement>,
        evaluatedAt: Instant,
    ): SecurityReleaseGateEvaluation {
        val ordered = requirements.sortedBy { it.id.name }
        val approved = ordered.filter {
            it.status == SecurityRequirementStatus.PASSED ||
                it.status == SecurityRequirementStatus.NOT_APPLICABLE
        }
        val pending = ordered.filter {
            it.status == SecurityRequirementStatus.PENDING ||
                it.status == SecurityRequirementStatus.DEGRADED
        }
        // A BLOCKING requirement that is PENDING or DEGRADED lands in both pending and blocking,
        // while a non-blocking one whose status is none of the four named above is in none of the
        // three lists.
        val blocking = ordered.filter {
            it.severity == SecuritySeverity.BLOCKING &&
                it.status != SecurityRequirementStatus.PASSED &&
                it.status != SecurityRequirementStatus.NOT_APPLICABLE
        }

        // Blocking wins over pending, e.g. one BLOCKING PENDING plus one PASSED gives NOT_READY,
        // while a lone non-blocking DEGRADED gives DEGRADED; an empty input gives NOT_READY, never
        // READY.
        val status = when {
            blocking.isNotEmpty() -> SecurityReleaseGateStatus.NOT_READY
            pending.isNotEmpty() -> SecurityReleaseGateStatus.DEGRADED
            ordered.isEmpty() -> SecurityReleaseGateStatus.NOT_READY
            else -> SecurityReleaseGateStatus.READY
        }

        return SecurityReleaseGateEvaluation(
            status = status,
            approvedRequirements = approved,
            pendingRequirements = pending,
            blockingRequirements = blocking,
            justifications = ordered.map { "${it.id.name}: ${it.reason}" },
            evaluatedAt = evaluatedAt,
        )
    }
}

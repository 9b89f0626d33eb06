/*
 * Holds the result of SecurityReleaseGate.evaluate; requirements is built at construction by
 * joining the approved, pending and blocking lists and sorting again by id name, so a requirement
 * held in two lists appears twice.
 */
package com.pelrono.core.security

import java.time.Instant

data class SecurityReleaseGateEvaluation(
    val status: SecurityReleaseGateStatus,
    val approvedRequirements: List<SecurityRequirement>,
    val pendingRequirements: List<SecurityRequirement>,
    val blockingRequirements: List<SecurityRequirement>,
    val justifications: List<String>,
    val evaluatedAt: Instant,
) {
    val requirements: List<SecurityRequirement> = (approvedRequirements + pendingRequirements + blockingRequirements)
        .sortedBy { it.id.name }
}

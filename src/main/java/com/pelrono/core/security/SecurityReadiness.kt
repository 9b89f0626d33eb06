/*
 * Pairs a readiness status with a message and derives, once at construction, whether internal
 * preparation release is allowed; only NOT_IMPLEMENTED and NOT_READY deny it.
 */
package com.pelrono.core.security

data class SecurityReadiness(
    val status: SecurityReadinessStatus,
    val message: String,
) {
    val allowsInternalPreparationRelease: Boolean =
        status == SecurityReadinessStatus.READY ||
            status == SecurityReadinessStatus.DEGRADED ||
            status == SecurityReadinessStatus.INTERNAL_SIMULATION_READY
}

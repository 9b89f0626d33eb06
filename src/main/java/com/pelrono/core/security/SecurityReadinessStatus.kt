/*
 * Readiness levels; SecurityReadiness treats READY, DEGRADED and INTERNAL_SIMULATION_READY as
 * allowing internal preparation release.
 */
package com.pelrono.core.security

enum class SecurityReadinessStatus {
    NOT_IMPLEMENTED,
    INTERNAL_SIMULATION_READY,
    READY,
    NOT_READY,
    DEGRADED,
}

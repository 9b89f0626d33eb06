/*
 * Overall verdict of SecurityReleaseGate; NOT_READY covers both blocking requirements and an empty
 * requirement list.
 */
package com.pelrono.core.security

enum class SecurityReleaseGateStatus {
    READY,
    NOT_READY,
    DEGRADED,
}

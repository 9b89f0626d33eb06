/*
 * TECHNICAL_FAILURE is the only reason EmergencyTrackerState.Failed can carry.
 */
package com.pelrono.core.security

enum class EmergencyTrackerFailureReason {
    TECHNICAL_FAILURE,
}

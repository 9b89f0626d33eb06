package com.pelrono.security

import com.pelrono.core.security.EmergencyTrackerState

/**
 * Unavailable and Failed append the reason's name, giving labels such as "FAILED_" plus that name.
 */
private fun EmergencyTrackerState.label(): String =
    when (this) {
        EmergencyTrackerState.Idle -> "IDLE"
        EmergencyTrackerState.Starting -> "STARTING"
        EmergencyTrackerState.Searching -> "SEARCHING"
        EmergencyTrackerState.Tracking -> "TRACKING"
        is EmergencyTrackerState.Unavailable -> "UNAVAILABLE_${reason.name}"
        is EmergencyTrackerState.Failed -> "FAILED_${reason.name}"
    }

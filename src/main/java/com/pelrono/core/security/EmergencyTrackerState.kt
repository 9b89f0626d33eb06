/*
 * Models tracker states as four plain objects plus Unavailable and Failed, which carry reason
 * enums; because the interface is sealed, a when over it is exhaustive.
 */
package com.pelrono.core.security

sealed interface EmergencyTrackerState {
    data object Idle : EmergencyTrackerState
    data object Starting : EmergencyTrackerState
    data object Tracking : EmergencyTrackerState
    data object Searching : EmergencyTrackerState
    data class Unavailable(val reason: EmergencyTrackerUnavailableReason) : EmergencyTrackerState
    data class Failed(val reason: EmergencyTrackerFailureReason) : EmergencyTrackerState
}

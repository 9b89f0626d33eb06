/*
 * Reasons a tracker is Unavailable: a missing permission, disabled location, or no provider.
 */
package com.pelrono.core.security

enum class EmergencyTrackerUnavailableReason {
    LOCATION_PERMISSION_MISSING,
    BACKGROUND_LOCATION_PERMISSION_MISSING,
    LOCATION_DISABLED,
    PROVIDER_UNAVAILABLE,
}

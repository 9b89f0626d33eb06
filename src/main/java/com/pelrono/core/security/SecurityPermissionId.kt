/*
 * Identifies the Android runtime permissions that the security checks cover.
 */
package com.pelrono.core.security

enum class SecurityPermissionId {
    POST_NOTIFICATIONS,
    RECORD_AUDIO,
    ACCESS_FINE_LOCATION,
    ACCESS_COARSE_LOCATION,
    ACCESS_BACKGROUND_LOCATION,
}

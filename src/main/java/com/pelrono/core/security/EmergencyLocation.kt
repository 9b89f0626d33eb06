/*
 * Stored emergency location fix tied to a local session and optionally a remote one, with the same
 * measurement fields plus retry state: sync status, attempt count, last attempt time and last
 * error.
 */
package com.pelrono.core.security

import java.time.Instant

data class EmergencyLocation(
    val id: String,
    val sessionLocalId: String,
    val sessionRemoteId: String? = null,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val provider: String? = null,
    val altitudeMeters: Double? = null,
    val speedMetersPerSecond: Float? = null,
    val bearingDegrees: Float? = null,
    val capturedAt: Instant,
    val receivedAt: Instant,
    val syncStatus: EmergencySyncStatus,
    val attemptCount: Int = 0,
    val lastAttemptAt: Instant? = null,
    val lastError: String? = null,
)

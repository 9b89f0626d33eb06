/*
 * Holds one emergency session as an immutable record of ids, status, timestamps, a token hash with
 * expiry, and the last known location.
 */
package com.pelrono.core.security

import java.time.Instant

/**
 * Nullable fields default to null and the location count to zero, so only ids, times and statuses
 * must be given.
 */
data class EmergencySession(
    val id: String,
    val remoteId: String? = null,
    val driverId: String,
    val deviceId: String,
    val journeyId: String,
    val startedAt: Instant,
    val finishedAt: Instant? = null,
    val status: EmergencySessionStatus,
    val accessTokenHash: String? = null,
    val accessTokenExpiresAt: Instant? = null,
    val lastLatitude: Double? = null,
    val lastLongitude: Double? = null,
    val lastAccuracyMeters: Float? = null,
    val lastProvider: String? = null,
    val lastSpeedMetersPerSecond: Float? = null,
    val lastBearingDegrees: Float? = null,
    val lastUpdatedAt: Instant? = null,
    val localLocationCount: Int = 0,
    val syncStatus: EmergencySyncStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
)

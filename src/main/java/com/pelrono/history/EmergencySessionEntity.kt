/*
 * Immutable record of one emergency session: identifiers, start and finish times, status, an
 * optional hashed access token with its expiry, the latest position fix with a location count, and
 * sync and timestamp bookkeeping.
 */
package com.pelrono.history

/**
 * Being a data class, equality covers every field, and copy() can change any of them, such as the
 * last-position fields.
 */
data class EmergencySessionEntity(
    val id: String,
    val remoteId: String?,
    val driverId: String,
    val deviceId: String,
    val journeyId: String,
    val startedAtEpochMillis: Long,
    val finishedAtEpochMillis: Long?,
    val status: String,
    val accessTokenHash: String?,
    val accessTokenExpiresAtEpochMillis: Long?,
    val lastLatitude: Double?,
    val lastLongitude: Double?,
    val lastAccuracyMeters: Float?,
    val lastProvider: String?,
    val lastSpeedMetersPerSecond: Float?,
    val lastBearingDegrees: Float?,
    val lastUpdatedAtEpochMillis: Long?,
    val locationCount: Int,
    val syncStatus: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)

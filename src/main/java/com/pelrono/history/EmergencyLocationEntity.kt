/*
 * Immutable record of one captured location fix, linked to its session by a local id and a
 * nullable remote id.
 */
package com.pelrono.history

/**
 * Sync progress is kept as status text, an attempt count, and a nullable last-attempt time and
 * error.
 */
data class EmergencyLocationEntity(
    val id: String,
    val sessionLocalId: String,
    val sessionRemoteId: String?,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val provider: String?,
    val altitudeMeters: Double?,
    val speedMetersPerSecond: Float?,
    val bearingDegrees: Float?,
    val capturedAtEpochMillis: Long,
    val receivedAtEpochMillis: Long,
    val syncStatus: String,
    val attemptCount: Int,
    val lastAttemptAtEpochMillis: Long?,
    val lastError: String?,
)

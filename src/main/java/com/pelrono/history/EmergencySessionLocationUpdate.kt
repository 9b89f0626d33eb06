/*
 * Carries one position fix for a session; coordinates and accuracy are required, while provider,
 * speed and bearing may be null.
 */
package com.pelrono.history

data class EmergencySessionLocationUpdate(
    val sessionId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val provider: String?,
    val speedMetersPerSecond: Float?,
    val bearingDegrees: Float?,
    val capturedAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)

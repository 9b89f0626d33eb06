/*
 * Raw location reading with the same measurement fields as EmergencyLocation but no IDs, session
 * links, receive time or sync state.
 */
package com.pelrono.core.security

import java.time.Instant

data class EmergencyLocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val provider: String? = null,
    val altitudeMeters: Double? = null,
    val speedMetersPerSecond: Float? = null,
    val bearingDegrees: Float? = null,
    val capturedAt: Instant,
)

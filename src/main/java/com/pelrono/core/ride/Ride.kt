/*
 * Immutable ride record tied to a journey by journeyId, holding its timestamps, route, optional
 * metrics, value in cents and status.
 */
package com.pelrono.core.ride

import java.time.Instant

data class Ride(
    val id: String,
    val journeyId: String,
    val createdAt: Instant,
    val startedAt: Instant?,
    val finishedAt: Instant?,
    val origin: String,
    val destination: String,
    val distanceKm: Double?,
    val durationMinutes: Int?,
    val grossValueCents: Long,
    val notes: String,
    val status: RideStatus,
) {
    /**
     * True for CREATED and STARTED; FINISHED and CANCELLED rides are closed.
     */
    val isActive: Boolean
        get() = status == RideStatus.CREATED || status == RideStatus.STARTED
}

/*
 * Audit entry for one ride action, recording its type, the status before and after, and the
 * outcome.
 */
package com.pelrono.core.ride

import java.time.Instant

data class RideEvent(
    val id: String,
    val occurredAt: Instant,
    val journeyId: String,
    val rideId: String,
    val type: RideEventType,
    val previousStatus: RideStatus?,
    val newStatus: RideStatus?,
    val result: RideEventResult,
    val note: String? = null,
)

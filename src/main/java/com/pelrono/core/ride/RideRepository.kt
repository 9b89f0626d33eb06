/*
 * Storage contract for rides and their event log, where writes carry the journey session and
 * journey event alongside the ride change.
 */
package com.pelrono.core.ride

import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneySession
import kotlinx.coroutines.flow.Flow

interface RideRepository {
    fun observeActiveRide(): Flow<Ride?>

    /**
     * Returns a nullable Ride, so a journey may have no active ride.
     */
    suspend fun loadActiveRide(journeyId: String): Ride?

    suspend fun loadRide(rideId: String): Ride?

    suspend fun updateRideWithJourneyState(
        journey: JourneySession,
        journeyEvent: JourneyEvent,
        ride: Ride,
        rideEvent: RideEvent,
    )

    /**
     * Takes the same four values as the update call, so creation and state changes share one
     * shape.
     */
    suspend fun createRideWithJourneyState(
        journey: JourneySession,
        journeyEvent: JourneyEvent,
        ride: Ride,
        rideEvent: RideEvent,
    )

    suspend fun listEvents(rideId: String): List<RideEvent>
}

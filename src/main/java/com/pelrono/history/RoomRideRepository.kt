package com.pelrono.history

import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.ride.Ride
import com.pelrono.core.ride.RideEvent
import com.pelrono.core.ride.RideRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomRideRepository(
    private val rideDao: RideDao,
) : RideRepository {
    /**
     * Emits null whenever the DAO emits null, because the safe call passes null through instead of
     * mapping it.
     */
    override fun observeActiveRide(): Flow<Ride?> =
        rideDao.observeActiveRide().map { entity -> entity?.toDomain() }

    override suspend fun loadActiveRide(journeyId: String): Ride? =
        rideDao.loadActiveRide(journeyId)?.toDomain()

    override suspend fun loadRide(rideId: String): Ride? =
        rideDao.loadRide(rideId)?.toDomain()

    override suspend fun createRideWithJourneyState(
        journey: JourneySession,
        journeyEvent: JourneyEvent,
        ride: Ride,
        rideEvent: RideEvent,
    ) {
        // All four records go to the DAO in one call, so how the writes are grouped or ordered
        // rests with rideDao.
        rideDao.createRideWithJourneyState(
            journey = journey.toEntity(),
            journeyEvent = journeyEvent.toEntity(),
            ride = ride.toEntity(),
            rideEvent = rideEvent.toEntity(),
        )
    }

    override suspend fun updateRideWithJourneyState(
        journey: JourneySession,
        journeyEvent: JourneyEvent,
        ride: Ride,
        rideEvent: RideEvent,
    ) {
        rideDao.updateRideWithJourneyState(
            journey = journey.toEntity(),
            journeyEvent = journeyEvent.toEntity(),
            ride = ride.toEntity(),
            rideEvent = rideEvent.toEntity(),
        )
    }

    /**
     * Maps each event one for one, keeping the order the DAO returns.
     */
    override suspend fun listEvents(rideId: String): List<RideEvent> =
        rideDao.listEvents(rideId).map { it.toDomain() }
}

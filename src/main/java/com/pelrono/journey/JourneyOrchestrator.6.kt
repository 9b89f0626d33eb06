package com.pelrono.journey

import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.journey.JourneyStatus
import com.pelrono.core.ride.Ride
import com.pelrono.core.ride.RideEvent
import com.pelrono.core.ride.RideEventResult
import com.pelrono.core.ride.RideEventType
import com.pelrono.core.ride.RideRepository
import com.pelrono.core.ride.RideStatus
import kotlinx.coroutines.flow.StateFlow

class JourneyOrchestrator(
    private val rideRepository: RideRepository?,
    private val runtime: JourneyRuntime,
) {
    val status: StateFlow<JourneyStatus>

    // Stores the ride change together with the journey state change, then refreshes the status.
    private suspend fun persistRideTransition(
        activeJourney: JourneySession,
        ride: Ride,
        transitionNewState: JourneyState,
        journeyEventType: JourneyEventType,
        rideEventType: RideEventType,
        previousRideStatus: RideStatus,
        newRideStatus: RideStatus,
        message: String,
        note: String,
        create: Boolean,
    ): JourneyCommandResult {
        val updatedJourney = activeJourney.copy(
            state = transitionNewState,
            updatedAt = runtime.clock.now(),
        )
        // The event records the move from the journey's current state to the new one, so it must
        // read activeJourney rather than updatedJourney.
        val journeyEvent = event(
            activeJourney.id,
            journeyEventType,
            activeJourney.state,
            transitionNewState,
            JourneyEventResult.SUCCESS,
            note = note,
        )
        // Takes its own clock reading, which may differ from the journey's updatedAt.
        val rideEvent = RideEvent(
            runtime.idGenerator.nextId(),
            runtime.clock.now(),
            activeJourney.id,
            ride.id,
            rideEventType,
            previousRideStatus,
            newRideStatus,
            RideEventResult.SUCCESS,
            note,
        )
        // A null repository throws IllegalArgumentException here, after the events are built but
        // before any write, so nothing is stored and the status is left unchanged.
        val repo = requireNotNull(rideRepository)
        if (create) {
            repo.createRideWithJourneyState(updatedJourney, journeyEvent, ride, rideEvent)
        } else {
            repo.updateRideWithJourneyState(updatedJourney, journeyEvent, ride, rideEvent)
        }
        // Runs only after the repository call returns, so a failed write never publishes the new
        // state.
        updateStatus(updatedJourney, false)
        return JourneyCommandResult.Success(message, updatedJourney, journeyEvent)
    }

}

package com.pelrono.journey

import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.journey.JourneyStatus
import com.pelrono.core.ride.RideEventType
import com.pelrono.core.ride.RideRepository
import com.pelrono.core.ride.RideStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val rideRepository: RideRepository?,
    private val stateMachine: JourneyStateMachine,
    private val runtime: JourneyRuntime,
) {
    private val _status = MutableStateFlow(JourneyStatus())
    val status: StateFlow<JourneyStatus> = _status.asStateFlow()

    /**
     * Confirming keeps the ride in CREATED and moves only the journey state and events, so
     * startRide, which also requires CREATED, still accepts the ride afterwards.
     */
    private suspend fun confirmRide(rideId: String): JourneyCommandResult = updateRide(
        rideId = rideId,
        requiredStatus = RideStatus.CREATED,
        transition = JourneyTransition.CONFIRM_RIDE,
        journeyEvent = JourneyEventType.RIDE_CONFIRMED,
        rideEvent = RideEventType.RIDE_CONFIRMED,
        nextRideStatus = RideStatus.CREATED,
        journeySummary = "Corrida confirmada.",
        rideReason = "Corrida manual confirmada.",
    )

    private suspend fun startRide(rideId: String): JourneyCommandResult = updateRide(
        rideId = rideId,
        requiredStatus = RideStatus.CREATED,
        transition = JourneyTransition.START_RIDE,
        journeyEvent = JourneyEventType.RIDE_STARTED,
        rideEvent = RideEventType.RIDE_STARTED,
        nextRideStatus = RideStatus.STARTED,
        journeySummary = "Corrida iniciada.",
        rideReason = "Corrida manual iniciada.",
    )

    /**
     * Blank notes fall back to a default text, so the finish reason is never empty.
     */
    private suspend fun finishRide(rideId: String, notes: String): JourneyCommandResult = updateRide(
        rideId = rideId,
        requiredStatus = RideStatus.STARTED,
        transition = JourneyTransition.FINISH_RIDE,
        journeyEvent = JourneyEventType.RIDE_FINISHED,
        rideEvent = RideEventType.RIDE_FINISHED,
        nextRideStatus = RideStatus.FINISHED,
        journeySummary = "Corrida finalizada.",
        rideReason = notes.ifBlank { "Corrida manual finalizada." },
    )

    private suspend fun cancelRide(rideId: String, reason: String): JourneyCommandResult {
        // With no active journey there is no id to report, so the rejection gives OFF as the
        // current state.
        val journey = repository.loadActiveJourney()
            ?: return reject(journeyId = null, currentState = JourneyState.OFF, reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY)
        // Without a ride repository, every ride counts as RIDE_NOT_FOUND.
        val rides = rideRepository
            ?: return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.RIDE_NOT_FOUND)
        val ride = rides.loadRide(rideId)
            ?: return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.RIDE_NOT_FOUND)
        // A ride that is already finished or cancelled can't be cancelled again.
        if (ride.status == RideStatus.FINISHED || ride.status == RideStatus.CANCELLED) {
            return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.INVALID_TRANSITION)
        }
        // The ride checks come first, so a finished or cancelled ride is rejected before the state
        // machine is asked. Any result other than Allowed becomes INVALID_TRANSITION.
        val nextState = stateMachine.transition(current = journey.state, transition = JourneyTransition.CANCEL_RIDE)
            as? JourneyTransitionResult.Allowed
            ?: return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.INVALID_TRANSITION)

        // Cancellation stamps finishedAt with the current time. A blank reason keeps the ride's
        // existing notes and uses a default text for the event. Cancelled rides never earn career
        // XP.
        return persistRideTransition(
            journey = journey,
            ride = ride.copy(
                finishedAt = runtime.clock.now(),
                status = RideStatus.CANCELLED,
                notes = reason.ifBlank { ride.notes },
            ),
            nextState = nextState.newState,
            journeyEvent = JourneyEventType.RIDE_CANCELLED,
            rideEvent = RideEventType.RIDE_CANCELLED,
            previousStatus = ride.status,
            nextStatus = RideStatus.CANCELLED,
            summary = "Corrida cancelada.",
            reason = reason.ifBlank { "Corrida manual cancelada." },
            careerXpEligible = false,
        )
    }
}

package com.pelrono.journey

import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.journey.JourneyStatus
import com.pelrono.core.ride.Ride
import com.pelrono.core.ride.RideEventType
import com.pelrono.core.ride.RideRepository
import com.pelrono.core.ride.RideStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val rideRepository: RideRepository?,
    private val stateMachine: JourneyStateMachine,
    private val runtime: JourneyRuntime
) {
    private val mutableStatus = MutableStateFlow(JourneyStatus())
    val status: StateFlow<JourneyStatus> = mutableStatus

    private suspend fun completeJourneyEnd(): JourneyCommandResult {
        val journey = repository.loadActiveJourney()
            ?: return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY
            )

        val transition = stateMachine.transition(
            currentState = journey.state,
            transition = JourneyTransition.COMPLETE_END
        )

        // Any result other than Allowed leaves the journey and the status untouched, because
        // nothing has been written yet.
        if (transition !is JourneyTransitionResult.Allowed) {
            return reject(journey.id, journey.state, JourneyRejectionReason.INVALID_TRANSITION)
        }

        // One clock read makes endedAt and updatedAt identical.
        val now = runtime.clock.now()
        val completedJourney = journey.copy(
            state = JourneyState.OFF,
            endedAt = now,
            updatedAt = now
        )
        val event = event(
            journeyId = journey.id,
            type = JourneyEventType.JOURNEY_ENDED,
            previousState = journey.state,
            currentState = JourneyState.OFF,
            result = JourneyEventResult.SUCCESS,
            message = "Jornada encerrada."
        )

        // The ended journey and its JOURNEY_ENDED event go to the repository in one call, and
        // status is published only after that call returns.
        repository.updateJourneyState(completedJourney, event)
        // The events are reread from the repository, so the published list includes the event just
        // stored.
        mutableStatus.value = JourneyStatus(
            null,
            JourneyState.OFF,
            repository.listEvents(journey.id),
            false,
            null
        )
        return JourneyCommandResult.Success("Jornada encerrada.", null, event)
    }

    private suspend fun createRide(command: JourneyCommand.CreateRide): JourneyCommandResult {
        val journey = repository.loadActiveJourney()
            ?: return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY
            )
        // This check runs after the journey lookup, so a missing journey still reports
        // NO_ACTIVE_JOURNEY. A missing ride repository is reported as RIDE_NOT_FOUND.
        val rides = rideRepository
            ?: return reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.RIDE_NOT_FOUND
            )
        if (!hasValidRideData(command)) {
            return reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.INVALID_RIDE_DATA
            )
        }
        // A journey may hold only one active ride, and a second CreateRide is refused before the
        // state machine is consulted.
        if (rides.loadActiveRide(journey.id) != null) {
            return reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.ACTIVE_RIDE_ALREADY_EXISTS
            )
        }

        val transition = stateMachine.transition(journey.state, JourneyTransition.CREATE_RIDE)
        if (transition !is JourneyTransitionResult.Allowed) {
            return reject(journey.id, journey.state, JourneyRejectionReason.INVALID_TRANSITION)
        }

        // Every rejection happens above this line, so a refused command never reads the clock or
        // consumes an id.
        val createdAt = runtime.clock.now()
        // Text fields are trimmed before storage, while numeric values are passed through as
        // given.
        val ride = Ride(
            id = runtime.idGenerator.nextId(),
            journeyId = journey.id,
            createdAt = createdAt,
            null,
            null,
            origin = command.origin.trim(),
            destination = command.destination.trim(),
            distanceKm = command.distanceKm,
            durationMinutes = command.durationMinutes,
            grossValueCents = command.grossValueCents,
            sourceContext = command.notes.trim(),
            status = RideStatus.CREATED
        )
        // The journey moves to the state the machine returned for CREATE_RIDE.
        return persistRideTransition(
            journey = journey,
            ride = ride,
            newState = transition.newState,
            journeyEventType = JourneyEventType.RIDE_CREATED,
            rideEventType = RideEventType.RIDE_CREATED,
            previousRideStatus = null,
            currentRideStatus = RideStatus.CREATED,
            rideMessage = "Corrida criada para análise.",
            message = "Corrida manual criada.",
            accumulateMetricsOnSucceeded = true
        )
    }
}

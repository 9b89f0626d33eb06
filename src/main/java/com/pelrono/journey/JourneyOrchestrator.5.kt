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

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val rideRepository: RideRepository?, // Opcional; se ausente, edições e transições de corrida falham em segurança.
    private val stateMachine: JourneyStateMachine,
    private val runtime: JourneyRuntime,
) {
    /**
     * Initial snapshot taken from runtime at construction: state starts OFF, while active mirrors
     * runtime.restored, so a restored runtime reports active with state OFF.
     */
    val status: StateFlow<JourneyStatus> = MutableStateFlow(
        JourneyStatus(
            state = JourneyState.OFF,
            active = runtime.restored,
            locked = false,
            awaitingStartConfirmation = false,
            telemetryEnabled = false,
            gpsState = runtime.gpsState,
            aiState = runtime.aiState,
            speedKmh = runtime.currentSpeedKmh,
            updatedAt = runtime.clock.now(),
        ),
    )

    // CORRIDAS DURANTE JORNADA: start/pause/end/finish de corrida
    suspend fun startRide(rideId: String): JourneyCommandResult {
        return updateRide(
            rideId = rideId,
            expectedStatus = RideStatus.PLANNED,
            transition = JourneyTransition.START_RIDE,
            eventType = JourneyEventType.RIDE_STARTED,
            rideEventType = RideEventType.STARTED,
            rideStatus = RideStatus.STARTED,
            persistText = "Corrida iniciada.",
            rideNotes = "",
        )
    }

    suspend fun pauseRide(rideId: String): JourneyCommandResult {
        return updateRide(
            rideId = rideId,
            expectedStatus = RideStatus.STARTED,
            transition = JourneyTransition.PAUSE_RIDE,
            eventType = JourneyEventType.RIDE_PAUSED,
            rideEventType = RideEventType.PAUSED,
            rideStatus = RideStatus.PAUSED,
            persistText = "Corrida pausada.",
            rideNotes = "",
        )
    }

    /**
     * Despite the name, this moves a PAUSED ride back to STARTED via RESUME_RIDE, and notes is not
     * passed on, so ride notes stay unchanged.
     */
    suspend fun endRide(rideId: String, notes: String): JourneyCommandResult {
        return updateRide(
            rideId = rideId,
            expectedStatus = RideStatus.PAUSED,
            transition = JourneyTransition.RESUME_RIDE,
            eventType = JourneyEventType.RIDE_RESUMED,
            rideEventType = RideEventType.RESUMED,
            rideStatus = RideStatus.STARTED,
            persistText = "Corrida retomada.",
            rideNotes = "",
        )
    }

    suspend fun finishRide(rideId: String, notes: String): JourneyCommandResult {
        return updateRide(
            rideId = rideId,
            expectedStatus = RideStatus.STARTED,
            transition = JourneyTransition.FINISH_RIDE,
            eventType = JourneyEventType.RIDE_FINISHED,
            rideEventType = RideEventType.FINISHED,
            rideStatus = RideStatus.FINISHED,
            persistText = "Corrida finalizada.",
            rideNotes = notes,
        )
    }

    // Applies a ride status change inside the active journey, or rejects it when the
    // journey, the ride or the state transition does not allow it.
    private suspend fun updateRide(
        rideId: String,
        expectedStatus: RideStatus,
        transition: JourneyTransition,
        eventType: JourneyEventType,
        rideEventType: RideEventType,
        rideStatus: RideStatus,
        persistText: String,
        rideNotes: String,
    ): JourneyCommandResult {
        // The active journey is checked first; without one the rejection carries no journey id and
        // reports OFF.
        val current = repository.loadActiveJourney()
        if (current == null) {
            return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY,
            )
        }
        // A missing ride repository is reported as RIDE_NOT_FOUND, the same as an unknown ride id.
        val rides = rideRepository
        if (rides == null) {
            return reject(
                journeyId = current.id,
                currentState = current.state,
                reason = JourneyRejectionReason.RIDE_NOT_FOUND,
            )
        }
        val ride = rides.loadRide(rideId)
        if (ride == null) {
            return reject(
                journeyId = current.id,
                currentState = current.state,
                reason = JourneyRejectionReason.RIDE_NOT_FOUND,
            )
        }
        // A ride from another journey or in a status other than expectedStatus is rejected before
        // the state machine is consulted, so nothing is persisted.
        if (ride.journeyId != current.id || ride.status != expectedStatus) {
            return reject(
                journeyId = current.id,
                currentState = current.state,
                reason = JourneyRejectionReason.INVALID_TRANSITION,
            )
        }
        // Only an Allowed result writes anything; every other result becomes INVALID_TRANSITION
        // with the journey state unchanged.
        return when (val result = stateMachine.transition(current.state, transition)) {
            is JourneyTransitionResult.Allowed -> {
                val changedAt = runtime.clock.now()
                // Any move to STARTED, including a resume from PAUSED, overwrites startedAt with
                // changedAt. Notes are replaced only when finishing with non-blank text; blank
                // text keeps the stored notes.
                val updatedRide = ride.copy(
                    status = rideStatus,
                    startedAt = if (rideStatus == RideStatus.STARTED) changedAt else ride.startedAt,
                    finishedAt = if (rideStatus == RideStatus.FINISHED) changedAt else ride.finishedAt,
                    notes = if (rideStatus == RideStatus.FINISHED && rideNotes.isNotBlank()) rideNotes else ride.notes,
                )
                // The raw rideNotes go to the event even when blank, while the ride keeps its
                // older notes.
                persistRideTransition(
                    current = current,
                    ride = updatedRide,
                    nextState = result.newState,
                    eventType = eventType,
                    rideEventType = rideEventType,
                    previousRideStatus = ride.status,
                    newRideStatus = rideStatus,
                    message = persistText,
                    notes = rideNotes,
                    allowReplay = false,
                )
            }
            else -> {
                reject(
                    journeyId = current.id,
                    currentState = current.state,
                    reason = JourneyRejectionReason.INVALID_TRANSITION,
                )
            }
        }
    }
}

package com.pelrono.journey

import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.ride.RideRepository

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val rideRepository: RideRepository?,
    private val stateMachine: JourneyStateMachine,
    private val runtime: JourneyRuntime,
) {
    private suspend fun resolveEmergency(): JourneyCommandResult {
        // Without an active journey, the rejection reports OFF as the current state.
        val journey = repository.loadActiveJourney() ?: return reject(
            journeyId = null,
            currentState = JourneyState.OFF,
            reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY,
        )

        // Any result other than Allowed, whatever its reason, is reported as INVALID_TRANSITION.
        return when (stateMachine.transition(journey.state, JourneyTransition.RESOLVE_EMERGENCY)) {
            is JourneyTransitionResult.Allowed -> {
                val nextState = resolveEmergencyReturnState(journey.id)
                val now = runtime.clock.now()
                val updated = journey.copy(
                    state = nextState,
                    updatedAt = now,
                )
                val event = event(
                    journeyId = journey.id,
                    type = JourneyEventType.EMERGENCY_RESOLVED,
                    previousState = journey.state,
                    newState = nextState,
                    result = JourneyEventResult.SUCCESS,
                    message = "Emergência resolvida por comando explícito.",
                )
                // The new state and its event are persisted in one call, and status is refreshed
                // only afterwards.
                repository.updateJourneyState(updated, event)
                updateStatus(updated, wasRecovered = false)
                JourneyCommandResult.Success(
                    message = "Emergência encerrada.",
                    journey = updated,
                    event = event,
                )
            }
            else -> reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.INVALID_TRANSITION,
            )
        }
    }

    // The state held before the latest successful emergency trigger, or PAUSED when it cannot be resumed.
    private suspend fun resolveEmergencyReturnState(journeyId: String): JourneyState {
        val previous = repository.listEvents(journeyId)
            .filter {
                // Only successful triggers that actually entered EMERGENCY count, so rejected or
                // failed attempts cannot choose the return state.
                it.type == JourneyEventType.EMERGENCY_TRIGGERED &&
                    it.result == JourneyEventResult.SUCCESS &&
                    it.newState == JourneyState.EMERGENCY
            }
            .maxByOrNull { it.occurredAt }
            ?.previousState
            ?: return JourneyState.PAUSED

        return if (previous.canRecoverAfterEmergency(journeyId)) previous else JourneyState.PAUSED
    }

    private suspend fun JourneyState.canRecoverAfterEmergency(journeyId: String): Boolean = when (this) {
        // These states are never resumed after an emergency.
        JourneyState.OFF,
        JourneyState.ENDING,
        JourneyState.EMERGENCY -> false
        JourneyState.PREPARING,
        JourneyState.AVAILABLE,
        JourneyState.POST_TRIP,
        JourneyState.PAUSED -> true
        JourneyState.ANALYZING_RIDE,
        JourneyState.RIDE_CONFIRMED,
        JourneyState.IN_TRIP -> {
            // Ride-bound states resume only while an active ride still exists for this journey; a
            // null rideRepository always means PAUSED.
            val ride = rideRepository?.loadActiveRide(journeyId)
            ride != null
        }
    }

}

package com.pelrono.journey

import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneyState

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val stateMachine: JourneyStateMachine,
    private val runtime: JourneyRuntime
) {

    // Applies a transition to the active journey, stores the new state with its event
    // and refreshes the published status.
    private suspend fun transitionActiveJourney(
        transition: JourneyTransition,
        eventType: JourneyEventType,
        successMessage: String,
        note: String? = null
    ): JourneyCommandResult {
        // With no active journey, the rejection carries no id and reports the state as OFF.
        val activeJourney = repository.loadActiveJourney()
            ?: return reject(null, JourneyState.OFF, JourneyRejectionReason.NO_ACTIVE_JOURNEY)
        val transitionResult = stateMachine.transition(activeJourney.state, transition)
        // Any result other than Allowed becomes INVALID_TRANSITION, so the state machine's own
        // reason is dropped.
        if (transitionResult !is JourneyTransitionResult.Allowed) {
            return reject(activeJourney.id, activeJourney.state, JourneyRejectionReason.INVALID_TRANSITION)
        }
        val updatedJourney = activeJourney.copy(
            state = transitionResult.newState,
            updatedAt = runtime.clock.now()
        )
        // The event records both the previous and the new state.
        val event = event(
            activeJourney.id,
            eventType,
            activeJourney.state,
            transitionResult.newState,
            JourneyEventResult.SUCCESS,
            note = note
        )
        repository.updateJourneyState(updatedJourney, event)
        // Status is refreshed only after the repository write, so it follows the stored state.
        updateStatus(updatedJourney, false)
        return JourneyCommandResult.Success(successMessage, updatedJourney, event)
    }
}

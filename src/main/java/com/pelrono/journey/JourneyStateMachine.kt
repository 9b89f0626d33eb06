/*
 * Decides whether a JourneyTransition may be applied to a JourneyState, returning either Allowed
 * with the next state or Rejected with INVALID_TRANSITION. The class holds no state, so callers
 * keep the current state and apply the result themselves. Most transitions accept exactly one
 * source state through allowOnly, while ending, emergency and ride cancellation accept several.
 * The main cycle runs OFF to PREPARING to AVAILABLE, with AVAILABLE and PAUSED swapping back and
 * forth. Rides go AVAILABLE to ANALYZING_RIDE to RIDE_CONFIRMED to IN_TRIP to POST_TRIP, and
 * REQUEST_END leads to ENDING, then OFF.
 */
package com.pelrono.journey

import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyState

class JourneyStateMachine {

    /**
     * The when has no else branch and is used as an expression, so adding a JourneyTransition
     * constant fails compilation until it is handled here.
     */
    fun transition(
        currentState: JourneyState,
        transition: JourneyTransition,
    ): JourneyTransitionResult = when (transition) {
        JourneyTransition.START -> allowOnly(
            currentState = currentState,
            expectedState = JourneyState.OFF,
            nextState = JourneyState.PREPARING,
        )

        JourneyTransition.COMPLETE_PREPARATION -> allowOnly(
            currentState = currentState,
            expectedState = JourneyState.PREPARING,
            nextState = JourneyState.AVAILABLE,
        )

        JourneyTransition.PAUSE -> allowOnly(
            currentState = currentState,
            expectedState = JourneyState.AVAILABLE,
            nextState = JourneyState.PAUSED,
        )

        JourneyTransition.RESUME -> allowOnly(
            currentState = currentState,
            expectedState = JourneyState.PAUSED,
            nextState = JourneyState.AVAILABLE,
        )

        JourneyTransition.REQUEST_END -> requestEnd(currentState)

        JourneyTransition.COMPLETE_END -> allowOnly(
            currentState = currentState,
            expectedState = JourneyState.ENDING,
            nextState = JourneyState.OFF,
        )

        JourneyTransition.TRIGGER_EMERGENCY -> triggerEmergency(currentState)

        // Resolving goes to PAUSED rather than back to the earlier state: IN_TRIP, then
        // TRIGGER_EMERGENCY, then RESOLVE_EMERGENCY ends in PAUSED.
        JourneyTransition.RESOLVE_EMERGENCY -> allowOnly(
            currentState = currentState,
            expectedState = JourneyState.EMERGENCY,
            nextState = JourneyState.PAUSED,
        )

        JourneyTransition.CREATE_RIDE -> createRide(currentState)

        JourneyTransition.CONFIRM_RIDE -> confirmRide(currentState)

        JourneyTransition.START_RIDE -> startRide(currentState)

        JourneyTransition.FINISH_RIDE -> finishRide(currentState)

        JourneyTransition.CANCEL_RIDE -> cancelRide(currentState)
    }

    /**
     * OFF, ENDING and the ride states ANALYZING_RIDE, RIDE_CONFIRMED and IN_TRIP fall to else and
     * are rejected.
     */
    private fun requestEnd(currentState: JourneyState): JourneyTransitionResult = when (currentState) {
        JourneyState.PREPARING,
        JourneyState.AVAILABLE,
        JourneyState.PAUSED,
        JourneyState.POST_TRIP,
        -> JourneyTransitionResult.Allowed(JourneyState.ENDING)

        else -> reject(currentState)
    }

    /**
     * Mid-ride states can enter emergency too; OFF, ENDING and EMERGENCY itself are rejected, so a
     * second trigger does not re-enter.
     */
    private fun triggerEmergency(currentState: JourneyState): JourneyTransitionResult = when (currentState) {
        JourneyState.PREPARING,
        JourneyState.AVAILABLE,
        JourneyState.PAUSED,
        JourneyState.POST_TRIP,
        JourneyState.ANALYZING_RIDE,
        JourneyState.RIDE_CONFIRMED,
        JourneyState.IN_TRIP,
        -> JourneyTransitionResult.Allowed(JourneyState.EMERGENCY)

        else -> reject(currentState)
    }

    /**
     * Every ride stage, and POST_TRIP, cancels back to AVAILABLE; cancelling from AVAILABLE itself
     * is rejected.
     */
    private fun cancelRide(currentState: JourneyState): JourneyTransitionResult = when (currentState) {
        JourneyState.POST_TRIP,
        JourneyState.ANALYZING_RIDE,
        JourneyState.RIDE_CONFIRMED,
        JourneyState.IN_TRIP,
        -> JourneyTransitionResult.Allowed(JourneyState.AVAILABLE)

        else -> reject(currentState)
    }

    private fun createRide(currentState: JourneyState): JourneyTransitionResult = allowOnly(
        currentState = currentState,
        expectedState = JourneyState.AVAILABLE,
        nextState = JourneyState.ANALYZING_RIDE,
    )

    private fun confirmRide(currentState: JourneyState): JourneyTransitionResult = allowOnly(
        currentState = currentState,
        expectedState = JourneyState.ANALYZING_RIDE,
        nextState = JourneyState.RIDE_CONFIRMED,
    )

    private fun startRide(currentState: JourneyState): JourneyTransitionResult = allowOnly(
        currentState = currentState,
        expectedState = JourneyState.RIDE_CONFIRMED,
        nextState = JourneyState.IN_TRIP,
    )

    private fun finishRide(currentState: JourneyState): JourneyTransitionResult = allowOnly(
        currentState = currentState,
        expectedState = JourneyState.IN_TRIP,
        nextState = JourneyState.POST_TRIP,
    )

    /**
     * For example, PAUSE from AVAILABLE gives Allowed(PAUSED), while PAUSE from PAUSED gives
     * Rejected(PAUSED, INVALID_TRANSITION).
     */
    private fun allowOnly(
        currentState: JourneyState,
        expectedState: JourneyState,
        nextState: JourneyState,
    ): JourneyTransitionResult = if (currentState == expectedState) {
        JourneyTransitionResult.Allowed(nextState)
    } else {
        reject(currentState)
    }

    /**
     * Every rejection carries the unchanged current state and the same reason, so the result does
     * not say which rule failed.
     */
    private fun reject(currentState: JourneyState): JourneyTransitionResult =
        JourneyTransitionResult.Rejected(
            currentState = currentState,
            reason = JourneyRejectionReason.INVALID_TRANSITION,
        )
}

/*
 * Checks JourneyStateMachine.transition exhaustively: every transition is tried from every state
 * and compared with the table below. A pair in the table must give Allowed with the listed target.
 * Any other pair must give Rejected carrying the unchanged state and INVALID_TRANSITION.
 */
package com.pelrono.journey

import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.journey.JourneyState.ANALYZING_RIDE
import com.pelrono.core.journey.JourneyState.AVAILABLE
import com.pelrono.core.journey.JourneyState.EMERGENCY
import com.pelrono.core.journey.JourneyState.ENDING
import com.pelrono.core.journey.JourneyState.IN_TRIP
import com.pelrono.core.journey.JourneyState.OFF
import com.pelrono.core.journey.JourneyState.PAUSED
import com.pelrono.core.journey.JourneyState.POST_TRIP
import com.pelrono.core.journey.JourneyState.PREPARING
import com.pelrono.core.journey.JourneyState.RIDE_CONFIRMED
import org.junit.Assert.assertEquals
import org.junit.Test

class JourneyStateMachineTest {
    /**
     * getValue throws for a transition without a row, so adding a JourneyTransition entry without
     * updating this table fails the test.
     */
    private val allowed: Map<JourneyTransition, Map<JourneyState, JourneyState>> = mapOf(
        JourneyTransition.START to mapOf(OFF to PREPARING),
        JourneyTransition.COMPLETE_PREPARATION to mapOf(PREPARING to AVAILABLE),
        JourneyTransition.PAUSE to mapOf(AVAILABLE to PAUSED),
        JourneyTransition.RESUME to mapOf(PAUSED to AVAILABLE),
        JourneyTransition.REQUEST_END to listOf(PREPARING, AVAILABLE, PAUSED, POST_TRIP).associateWith { ENDING },
        JourneyTransition.COMPLETE_END to mapOf(ENDING to OFF),
        JourneyTransition.TRIGGER_EMERGENCY to
            listOf(PREPARING, AVAILABLE, PAUSED, POST_TRIP, ANALYZING_RIDE, RIDE_CONFIRMED, IN_TRIP).associateWith { EMERGENCY },
        JourneyTransition.RESOLVE_EMERGENCY to mapOf(EMERGENCY to PAUSED),
        JourneyTransition.CREATE_RIDE to mapOf(AVAILABLE to ANALYZING_RIDE),
        JourneyTransition.CONFIRM_RIDE to mapOf(ANALYZING_RIDE to RIDE_CONFIRMED),
        JourneyTransition.START_RIDE to mapOf(RIDE_CONFIRMED to IN_TRIP),
        JourneyTransition.FINISH_RIDE to mapOf(IN_TRIP to POST_TRIP),
        JourneyTransition.CANCEL_RIDE to listOf(POST_TRIP, ANALYZING_RIDE, RIDE_CONFIRMED, IN_TRIP).associateWith { AVAILABLE },
    )

    @Test
    fun everyAllowedPairMovesAndEveryOtherIsRejected() {
        val machine = JourneyStateMachine()
        for (transition in JourneyTransition.entries) {
            for (state in JourneyState.entries) {
                // A missing source state for the transition yields null, which selects the
                // expected rejection.
                val expected = allowed.getValue(transition)[state]
                    ?.let { JourneyTransitionResult.Allowed(it) }
                    ?: JourneyTransitionResult.Rejected(state, JourneyRejectionReason.INVALID_TRANSITION)
                assertEquals("$transition from $state", expected, machine.transition(state, transition))
            }
        }
    }
}

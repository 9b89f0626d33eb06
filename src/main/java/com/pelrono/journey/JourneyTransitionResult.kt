/*
 * Outcome of a journey state change: Allowed carries the new state, while Rejected keeps the
 * current state plus a reason.
 */
package com.pelrono.journey

import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyState

sealed interface JourneyTransitionResult {
    data class Allowed(val newState: JourneyState) : JourneyTransitionResult

    data class Rejected(
        val currentState: JourneyState,
        val reason: JourneyRejectionReason,
    ) : JourneyTransitionResult
}

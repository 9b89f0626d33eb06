/*
 * Snapshot of journey tracking: the active session if any, its current state, the event history,
 * whether it was recovered and an optional diagnostic message.
 */
package com.pelrono.core.journey

data class JourneyStatus(
    val activeJourney: JourneySession?,
    val currentState: JourneyState,
    val history: List<JourneyEvent>,
    val wasRecovered: Boolean,
    val diagnosticMessage: String?,
) {
    companion object {
        /**
         * Starting value with no session, state OFF, empty history and no message.
         */
        val Initial = JourneyStatus(
            activeJourney = null,
            currentState = JourneyState.OFF,
            history = emptyList(),
            wasRecovered = false,
            diagnosticMessage = null,
        )
    }
}

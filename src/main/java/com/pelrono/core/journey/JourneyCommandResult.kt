/*
 * Sealed result of a journey command: success with the resulting journey, or rejection or failure
 * with a typed reason.
 */
package com.pelrono.core.journey

sealed interface JourneyCommandResult {
    val message: String

    data class Success(
        override val message: String,
        val journey: JourneySession?,
        val event: JourneyEvent,
    ) : JourneyCommandResult

    data class Rejected(
        override val message: String,
        val reason: JourneyRejectionReason,
        val event: JourneyEvent,
    ) : JourneyCommandResult

    /**
     * Only this outcome allows a null event.
     */
    data class Failure(
        override val message: String,
        val reason: JourneyFailureReason,
        val event: JourneyEvent?,
    ) : JourneyCommandResult
}

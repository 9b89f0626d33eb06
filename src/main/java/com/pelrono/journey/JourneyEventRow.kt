/*
 * Flattens a core JourneyEvent into six plain strings, one per display column, so a list or table
 * can show event history without handling core types directly.
 */
package com.pelrono.journey

import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyState
import java.time.format.DateTimeFormatter

data class JourneyEventRow(
    val time: String,
    val type: String,
    val previousState: String,
    val newState: String,
    val result: String,
    val detail: String,
) {
    companion object {
        /**
         * Absent states show as "-", and the detail prefers the rejection reason's message, falls
         * back to the note, and is empty when both are null.
         */
        fun JourneyEvent.toEventRow(formatter: DateTimeFormatter): JourneyEventRow =
            JourneyEventRow(
                time = formatter.format(occurredAt),
                type = type.name,
                previousState = previousState?.displayName ?: "-",
                newState = newState?.displayName ?: "-",
                result = result.name,
                detail = rejectionReason?.message ?: note.orEmpty(),
            )
    }
}

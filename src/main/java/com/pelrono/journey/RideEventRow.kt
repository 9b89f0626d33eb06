/*
 * Flattens a ride event into display strings for one row of the ride history, with its timestamp
 * formatted by the given formatter.
 */
package com.pelrono.journey

import com.pelrono.core.ride.RideEvent
import java.time.format.DateTimeFormatter

data class RideEventRow(
    val time: String,
    val type: String,
    val previousStatus: String,
    val newStatus: String,
    val result: String,
    val detail: String
) {
    companion object {
        /**
         * A missing previous or new status shows as "-", a missing note becomes an empty detail,
         * and type and result use their names.
         */
        fun fromRideEvent(
            event: RideEvent,
            formatter: DateTimeFormatter
        ): RideEventRow = RideEventRow(
            time = formatter.format(event.occurredAt),
            type = event.type.name,
            previousStatus = event.previousStatus?.displayName ?: "-",
            newStatus = event.newStatus?.displayName ?: "-",
            result = event.result.name,
            detail = event.note.orEmpty()
        )
    }
}

/*
 * Flat storage record for a ride, with timestamps as epoch milliseconds, null when unset, and the
 * status kept as an enum name string.
 */
package com.pelrono.history

data class RideEntity(
    val id: String,
    val journeyId: String,
    val createdAtEpochMillis: Long,
    val startedAtEpochMillis: Long?,
    val finishedAtEpochMillis: Long?,
    val origin: String,
    val destination: String,
    val distanceKm: Double?,
    val durationMinutes: Int?,
    val grossValueCents: Long,
    val notes: String,
    val status: String,
)

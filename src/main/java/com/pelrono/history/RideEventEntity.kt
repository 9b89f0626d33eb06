/*
 * Flat record of one ride event, with its type, statuses and result stored as enum name strings.
 */
package com.pelrono.history

data class RideEventEntity(
    val id: String,
    val occurredAtEpochMillis: Long,
    val journeyId: String,
    val rideId: String,
    val type: String,
    val previousStatus: String?,
    val newStatus: String?,
    val result: String,
    val note: String?,
)

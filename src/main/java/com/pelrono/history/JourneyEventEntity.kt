/*
 * Room row for one journey event, storing its time as epoch milliseconds and each enum as its name
 * string, with journeyId and timestamp both indexed.
 */
package com.pelrono.history

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

@Entity(
    tableName = "journey_events",
    indices = [Index("occurredAtEpochMillis"), Index("journeyId")],
)
data class JourneyEventEntity(
    @PrimaryKey val id: String,
    val occurredAtEpochMillis: Long,
    val journeyId: String?,
    val type: String,
    val previousState: String?,
    val newState: String?,
    val result: String,
    val rejectionReason: String?,
    val note: String?,
)

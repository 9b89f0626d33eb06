/*
 * Holds one journeys row per string id. A null endedAtEpochMillis marks the journey as active,
 * which is what JourneyDao queries.
 */
package com.pelrono.history

import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "journeys")
data class JourneyEntity(
    @PrimaryKey val id: String,
    val state: String,
    val createdAtEpochMillis: Long,
    val startedAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val endedAtEpochMillis: Long?,
    val isInternalDevelopment: Boolean
)

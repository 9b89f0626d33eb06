/*
 * Room row for security_events, keyed by a string id, where requirementId, contactId and note may
 * be null.
 */
package com.pelrono.history

import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "security_events")
data class SecurityEventEntity(
    @PrimaryKey val id: String,
    val occurredAtEpochMillis: Long,
    val type: String,
    val result: String,
    val requirementId: String?,
    val contactId: String?,
    val note: String?,
)

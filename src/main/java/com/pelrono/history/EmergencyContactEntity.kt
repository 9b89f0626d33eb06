/*
 * Immutable record of one emergency contact, with status as text and times in epoch milliseconds.
 */
package com.pelrono.history

data class EmergencyContactEntity(
    val id: String,
    val name: String,
    val phone: String,
    val validationStatus: String,
    val isPrimary: Boolean,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)

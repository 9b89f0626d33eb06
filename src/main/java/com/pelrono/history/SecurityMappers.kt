package com.pelrono.history

import com.pelrono.core.security.EmergencyContact
import com.pelrono.core.security.EmergencyContactValidationStatus
import com.pelrono.core.security.SecurityEvent
import com.pelrono.core.security.SecurityEventResult
import com.pelrono.core.security.SecurityEventType
import com.pelrono.core.security.SecurityRequirement
import com.pelrono.core.security.SecurityRequirementId
import com.pelrono.core.security.SecurityRequirementStatus
import com.pelrono.core.security.SecuritySeverity

import java.time.Instant

/**
 * toEpochMilli truncates, so an Instant 1.0000009 seconds past the epoch is stored as 1000 and
 * reads back as exactly one second.
 */
fun EmergencyContact.toEntity(): EmergencyContactEntity {
    return EmergencyContactEntity(
        id = id,
        name = name,
        phone = phone,
        validationStatus = validationStatus.name,
        isPrimary = isPrimary,
        createdAtEpochMillis = createdAt.toEpochMilli(),
        updatedAtEpochMillis = updatedAt.toEpochMilli(),
    )
}

fun EmergencyContactEntity.toDomain(): EmergencyContact {
    return EmergencyContact(
        id = id,
        name = name,
        phone = phone,
        validationStatus = EmergencyContactValidationStatus.valueOf(validationStatus),
        isPrimary = isPrimary,
        createdAt = Instant.ofEpochMilli(createdAtEpochMillis),
        updatedAt = Instant.ofEpochMilli(updatedAtEpochMillis),
    )
}

fun SecurityRequirement.toEntity(): SecurityRequirementEntity {
    return SecurityRequirementEntity(
        id = id.name,
        name = name,
        description = description,
        severity = severity.name,
        status = status.name,
        reason = reason,
        recommendedAction = recommendedAction,
        userFixable = userFixable,
        checkedAtEpochMillis = checkedAt.toEpochMilli(),
    )
}

/**
 * Three enum columns are parsed here, so one row whose id, severity or status string matches no
 * constant makes the whole read throw rather than skip that row.
 */
fun SecurityRequirementEntity.toDomain(): SecurityRequirement {
    return SecurityRequirement(
        id = SecurityRequirementId.valueOf(id),
        name = name,
        description = description,
        severity = SecuritySeverity.valueOf(severity),
        status = SecurityRequirementStatus.valueOf(status),
        reason = reason,
        recommendedAction = recommendedAction,
        userFixable = userFixable,
        checkedAt = Instant.ofEpochMilli(checkedAtEpochMillis),
    )
}

fun SecurityEvent.toEntity(): SecurityEventEntity {
    return SecurityEventEntity(
        id = id,
        occurredAtEpochMillis = occurredAt.toEpochMilli(),
        type = type.name,
        result = result.name,
        requirementId = requirementId?.name,
        contactId = contactId,
        note = note,
    )
}

/**
 * The requirement id is parsed only when present: a NULL column stays null, while any non-null
 * string must name a SecurityRequirementId constant.
 */
fun SecurityEventEntity.toDomain(): SecurityEvent {
    return SecurityEvent(
        id = id,
        occurredAt = Instant.ofEpochMilli(occurredAtEpochMillis),
        type = SecurityEventType.valueOf(type),
        result = SecurityEventResult.valueOf(result),
        requirementId = requirementId?.let(SecurityRequirementId::valueOf),
        contactId = contactId,
        note = note,
    )
}

/*
 * Converts journey sessions and journey events between domain objects and Room rows in both
 * directions: Instants become epoch milliseconds, enums become their constant names, and nullable
 * fields stay null on either side.
 */
package com.pelrono.history

import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState
import java.time.Instant

/**
 * Instant.toEpochMilli drops anything finer than a millisecond, so a session read back can differ
 * slightly from the one written.
 */
fun JourneySession.toEntity() = JourneyEntity(
    id = id,
    state = state.name,
    createdAtEpochMillis = createdAt.toEpochMilli(),
    startedAtEpochMillis = startedAt.toEpochMilli(),
    updatedAtEpochMillis = updatedAt.toEpochMilli(),
    endedAtEpochMillis = endedAt?.toEpochMilli(),
    isInternalDevelopment = isInternalDevelopment,
)

/**
 * JourneyState.valueOf throws IllegalArgumentException when the stored name matches no constant,
 * so renaming a state breaks reading existing rows.
 */
fun JourneyEntity.toDomain() = JourneySession(
    id = id,
    state = JourneyState.valueOf(state),
    createdAt = Instant.ofEpochMilli(createdAtEpochMillis),
    startedAt = Instant.ofEpochMilli(startedAtEpochMillis),
    updatedAt = Instant.ofEpochMilli(updatedAtEpochMillis),
    endedAt = endedAtEpochMillis?.let(Instant::ofEpochMilli),
    isInternalDevelopment = isInternalDevelopment,
)

fun JourneyEvent.toEntity() = JourneyEventEntity(
    id = id,
    occurredAtEpochMillis = occurredAt.toEpochMilli(),
    journeyId = journeyId,
    type = type.name,
    previousState = previousState?.name,
    newState = newState?.name,
    result = result.name,
    rejectionReason = rejectionReason?.name,
    note = note,
)

/**
 * Each stored name goes through valueOf, so an unknown type, state, result or reason throws, while
 * null optional columns map back to null.
 */
fun JourneyEventEntity.toDomain() = JourneyEvent(
    id = id,
    occurredAt = Instant.ofEpochMilli(occurredAtEpochMillis),
    journeyId = journeyId,
    type = JourneyEventType.valueOf(type),
    previousState = previousState?.let(JourneyState::valueOf),
    newState = newState?.let(JourneyState::valueOf),
    result = JourneyEventResult.valueOf(result),
    rejectionReason = rejectionReason?.let(JourneyRejectionReason::valueOf),
    note = note,
)

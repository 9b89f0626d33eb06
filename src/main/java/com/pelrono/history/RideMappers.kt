/*
 * Converts rides and ride events between domain objects and their flat storage records, in both
 * directions. Instants become epoch milliseconds and enums become their name strings, with nulls
 * passed through unchanged. The read side reverses both steps, so each stored name must match an
 * existing enum constant exactly.
 */
package com.pelrono.history

import com.pelrono.core.ride.Ride
import com.pelrono.core.ride.RideEvent
import com.pelrono.core.ride.RideEventResult
import com.pelrono.core.ride.RideEventType
import com.pelrono.core.ride.RideStatus
import java.time.Instant

fun Ride.toEntity(): RideEntity {
    return RideEntity(
        id = id,
        journeyId = journeyId,
        createdAtEpochMillis = createdAt.toEpochMilli(),
        startedAtEpochMillis = startedAt?.toEpochMilli(),
        finishedAtEpochMillis = finishedAt?.toEpochMilli(),
        origin = origin,
        destination = destination,
        distanceKm = distanceKm,
        durationMinutes = durationMinutes,
        grossValueCents = grossValueCents,
        notes = notes,
        status = status.name,
    )
}

/**
 * RideStatus.valueOf is case-sensitive and throws IllegalArgumentException when the stored string
 * is not the exact name of a constant.
 */
fun RideEntity.toDomain(): Ride {
    return Ride(
        id = id,
        journeyId = journeyId,
        createdAt = Instant.ofEpochMilli(createdAtEpochMillis),
        startedAt = startedAtEpochMillis?.let(Instant::ofEpochMilli),
        finishedAt = finishedAtEpochMillis?.let(Instant::ofEpochMilli),
        origin = origin,
        destination = destination,
        distanceKm = distanceKm,
        durationMinutes = durationMinutes,
        grossValueCents = grossValueCents,
        notes = notes,
        status = RideStatus.valueOf(status),
    )
}

/**
 * Null statuses stay null instead of getting a default, so the record keeps absent and present
 * statuses apart.
 */
fun RideEvent.toEntity(): RideEventEntity {
    return RideEventEntity(
        id = id,
        occurredAtEpochMillis = occurredAt.toEpochMilli(),
        journeyId = journeyId,
        rideId = rideId,
        type = type.name,
        previousStatus = previousStatus?.name,
        newStatus = newStatus?.name,
        result = result.name,
        note = note,
    )
}

/**
 * Type, statuses and result each go through valueOf, so one unknown name fails the whole
 * conversion with IllegalArgumentException, while null statuses skip the lookup.
 */
fun RideEventEntity.toDomain(): RideEvent {
    return RideEvent(
        id = id,
        occurredAt = Instant.ofEpochMilli(occurredAtEpochMillis),
        journeyId = journeyId,
        rideId = rideId,
        type = RideEventType.valueOf(type),
        previousStatus = previousStatus?.let(RideStatus::valueOf),
        newStatus = newStatus?.let(RideStatus::valueOf),
        result = RideEventResult.valueOf(result),
        note = note,
    )
}

/*
 * Converts emergency sessions and their location fixes between domain objects and entity rows, in
 * both directions. Going to entities, each Instant becomes epoch milliseconds and each enum
 * becomes its constant name; going back reverses both. Nullable instants stay null either way.
 * Every other field is copied as is, so a new field must be added to all four functions of its
 * pair to survive a round trip.
 */
package com.pelrono.history

import com.pelrono.core.security.EmergencyLocation
import com.pelrono.core.security.EmergencySession
import com.pelrono.core.security.EmergencySessionStatus
import com.pelrono.core.security.EmergencySyncStatus
import java.time.Instant

/**
 * Instant.toEpochMilli drops anything below a millisecond, so reading a row back does not always
 * give the same Instant. For example, startedAt at 1.0000005 seconds is stored as 1000 and returns
 * as 1.000 seconds. The domain localLocationCount is stored under the entity name locationCount.
 */
fun EmergencySession.toEntity(): EmergencySessionEntity =
    EmergencySessionEntity(
        id = id,
        remoteId = remoteId,
        driverId = driverId,
        deviceId = deviceId,
        journeyId = journeyId,
        startedAtEpochMillis = startedAt.toEpochMilli(),
        finishedAtEpochMillis = finishedAt?.toEpochMilli(),
        status = status.name,
        accessTokenHash = accessTokenHash,
        accessTokenExpiresAtEpochMillis = accessTokenExpiresAt?.toEpochMilli(),
        lastLatitude = lastLatitude,
        lastLongitude = lastLongitude,
        lastAccuracyMeters = lastAccuracyMeters,
        lastProvider = lastProvider,
        lastSpeedMetersPerSecond = lastSpeedMetersPerSecond,
        lastBearingDegrees = lastBearingDegrees,
        lastUpdatedAtEpochMillis = lastUpdatedAt?.toEpochMilli(),
        locationCount = localLocationCount,
        syncStatus = syncStatus.name,
        createdAtEpochMillis = createdAt.toEpochMilli(),
        updatedAtEpochMillis = updatedAt.toEpochMilli()
    )

/**
 * Status strings are turned back into enums with valueOf, which matches the exact constant name. A
 * stored name that no longer exists, or that differs only in letter case, throws
 * IllegalArgumentException instead of returning a session. locationCount maps back to
 * localLocationCount.
 */
fun EmergencySessionEntity.toDomain(): EmergencySession =
    EmergencySession(
        id = id,
        remoteId = remoteId,
        driverId = driverId,
        deviceId = deviceId,
        journeyId = journeyId,
        startedAt = Instant.ofEpochMilli(startedAtEpochMillis),
        finishedAt = finishedAtEpochMillis?.let(Instant::ofEpochMilli),
        status = EmergencySessionStatus.valueOf(status),
        accessTokenHash = accessTokenHash,
        accessTokenExpiresAt = accessTokenExpiresAtEpochMillis?.let(Instant::ofEpochMilli),
        lastLatitude = lastLatitude,
        lastLongitude = lastLongitude,
        lastAccuracyMeters = lastAccuracyMeters,
        lastProvider = lastProvider,
        lastSpeedMetersPerSecond = lastSpeedMetersPerSecond,
        lastBearingDegrees = lastBearingDegrees,
        lastUpdatedAt = lastUpdatedAtEpochMillis?.let(Instant::ofEpochMilli),
        localLocationCount = locationCount,
        syncStatus = EmergencySyncStatus.valueOf(syncStatus),
        createdAt = Instant.ofEpochMilli(createdAtEpochMillis),
        updatedAt = Instant.ofEpochMilli(updatedAtEpochMillis)
    )

/**
 * Location timestamps are stored as epoch milliseconds, and sub-millisecond precision is lost.
 * Only lastAttemptAt may be null, and it stays null in the row.
 */
fun EmergencyLocation.toEntity(): EmergencyLocationEntity =
    EmergencyLocationEntity(
        id = id,
        sessionLocalId = sessionLocalId,
        sessionRemoteId = sessionRemoteId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        provider = provider,
        altitudeMeters = altitudeMeters,
        speedMetersPerSecond = speedMetersPerSecond,
        bearingDegrees = bearingDegrees,
        capturedAtEpochMillis = capturedAt.toEpochMilli(),
        receivedAtEpochMillis = receivedAt.toEpochMilli(),
        syncStatus = syncStatus.name,
        attemptCount = attemptCount,
        lastAttemptAtEpochMillis = lastAttemptAt?.toEpochMilli(),
        lastError = lastError
    )

/**
 * syncStatus is rebuilt with EmergencySyncStatus.valueOf, so an unknown stored name throws
 * IllegalArgumentException. A null lastAttemptAtEpochMillis gives a null lastAttemptAt.
 */
fun EmergencyLocationEntity.toDomain(): EmergencyLocation =
    EmergencyLocation(
        id = id,
        sessionLocalId = sessionLocalId,
        sessionRemoteId = sessionRemoteId,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracyMeters,
        provider = provider,
        altitudeMeters = altitudeMeters,
        speedMetersPerSecond = speedMetersPerSecond,
        bearingDegrees = bearingDegrees,
        capturedAt = Instant.ofEpochMilli(capturedAtEpochMillis),
        receivedAt = Instant.ofEpochMilli(receivedAtEpochMillis),
        syncStatus = EmergencySyncStatus.valueOf(syncStatus),
        attemptCount = attemptCount,
        lastAttemptAt = lastAttemptAtEpochMillis?.let(Instant::ofEpochMilli),
        lastError = lastError
    )

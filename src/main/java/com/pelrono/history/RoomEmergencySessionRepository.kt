package com.pelrono.history

import com.pelrono.core.security.EmergencyLocation
import com.pelrono.core.security.EmergencySession
import com.pelrono.core.security.EmergencySessionRepository
import com.pelrono.core.security.EmergencySessionStatus
import com.pelrono.core.security.EmergencySyncStatus
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomEmergencySessionRepository(
    private val dao: EmergencySessionDao,
) : EmergencySessionRepository {

    /**
     * Each dao emission is mapped on its own, so when no active session exists collectors receive
     * null and the flow keeps running.
     */
    override fun observeActiveSession(): Flow<EmergencySession?> =
        dao.observeActiveSession().map { it?.toDomain() }

    override suspend fun loadActiveSession(): EmergencySession? =
        dao.loadActiveSession()?.toDomain()

    override suspend fun loadPendingSessionSync(): EmergencySession? =
        dao.loadPendingSessionSync()?.toDomain()

    override suspend fun loadSession(sessionId: String): EmergencySession? =
        dao.loadSession(sessionId)?.toDomain()

    /**
     * The returned session is built from the entity the dao hands back, not from the argument.
     */
    override suspend fun createSessionIfAbsent(session: EmergencySession): EmergencySession =
        dao.createSessionIfAbsent(session.toEntity()).toDomain()

    override suspend fun updateSession(session: EmergencySession) {
        dao.updateSession(session.toEntity())
    }

    override suspend fun finishActiveSession(finishedAt: Instant, updatedAt: Instant): EmergencySession? {
        // With no active session this returns null and writes nothing.
        val active = loadActiveSession() ?: return null
        // An existing finishedAt is kept, so a session first finished at 10:00 still reads 10:00
        // after a second call at 10:05; status and sync status are reset on every call.
        dao.updateSession(
            active.copy(
                finishedAt = active.finishedAt ?: finishedAt,
                status = EmergencySessionStatus.FINISHING,
                syncStatus = EmergencySyncStatus.PENDING,
                updatedAt = updatedAt,
            ).toEntity(),
        )
        // Re-reading by id returns the row as stored after the write, or null if it is gone by
        // then.
        return loadSession(active.id)
    }

    override suspend fun insertLocation(location: EmergencyLocation) {
        // Writes the location row and the session's last-location fields in one dao call. The
        // capture time fills last_updated_at_epoch_millis, while the receive time becomes the
        // session's update time.
        dao.insertLocationAndUpdateSession(
            location = location.toEntity(),
            session = EmergencySessionLocationUpdate(
                sessionId = location.sessionLocalId,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = location.accuracyMeters,
                provider = location.provider,
                speedMetersPerSecond = location.speedMetersPerSecond,
                bearingDegrees = location.bearingDegrees,
                capturedAtEpochMillis = location.capturedAt.toEpochMilli(),
                updatedAtEpochMillis = location.receivedAt.toEpochMilli(),
            ),
        )
    }

    override suspend fun updateSessionLastLocation(
        sessionId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        provider: String,
        altitudeMeters: Float?,
        speedMetersPerSecond: Float?,
        timestamp: Instant,
        updatedAt: Instant,
    ) {
        // An unknown sessionId makes this a silent no-op; only the last-location fields and
        // updatedAt change, and the rest of the loaded row is written back unchanged.
        val current = loadSession(sessionId) ?: return
        dao.updateSession(
            current.copy(
                lastLatitude = latitude,
                lastLongitude = longitude,
                lastAccuracyMeters = accuracyMeters,
                lastProvider = provider,
                lastSpeedMetersPerSecond = speedMetersPerSecond,
                lastUpdatedAt = timestamp,
                updatedAt = updatedAt,
            ).toEntity(),
        )
    }

    override suspend fun listPendingLocations(limit: Int): List<EmergencyLocation> =
        dao.listPendingLocations(limit).map { it.toDomain() }

    override suspend fun markLocationSyncing(locationId: String, attemptedAt: Instant) {
        dao.markLocationSyncing(locationId, attemptedAt.toEpochMilli())
    }

    override suspend fun markLocationsSynced(locationIds: Set<String>) {
        // An empty set returns early, so the dao is never called with an empty id collection.
        if (locationIds.isEmpty()) return
        dao.markLocationsSynced(locationIds)
    }

    override suspend fun markLocationSyncFailed(
        locationId: String,
        attemptedAt: Instant,
        error: String,
        retryable: Boolean,
    ) {
        // A retryable failure is stored as FAILED_RETRYABLE and any other as FAILED_PERMANENT,
        // together with the attempt time in epoch millis and the error text.
        dao.markLocationSyncFailed(
            locationId = locationId,
            attemptedAtEpochMillis = attemptedAt.toEpochMilli(),
            error = error,
            syncStatus = if (retryable) "FAILED_RETRYABLE" else "FAILED_PERMANENT",
        )
    }
}

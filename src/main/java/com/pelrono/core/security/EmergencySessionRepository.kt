/*
 * Declares local storage for emergency sessions and their recorded locations, exposing the active
 * session both as a Flow and through one-shot loads. Each location's sync progress is written
 * through the markLocation methods, while loadPendingSessionSync gives a session still waiting for
 * upload.
 */
package com.pelrono.core.security

import java.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * StartEmergencySession treats a null from createSessionIfAbsent as not inserted and then
 * rereads the active session.
 */
interface EmergencySessionRepository {
    fun observeActiveSession(): Flow<EmergencySession?>

    suspend fun loadActiveSession(): EmergencySession?

    suspend fun loadSession(sessionId: String): EmergencySession?

    suspend fun createSessionIfAbsent(session: EmergencySession): EmergencySession?

    suspend fun updateSession(session: EmergencySession)

    suspend fun loadPendingSessionSync(): EmergencySession?

    suspend fun insertLocation(location: EmergencyLocation)

    /**
     * Writes one location fix's fields onto the session's last-known position; altitude and speed
     * are nullable, while the other fields are required.
     */
    suspend fun updateSessionLastLocation(
        sessionId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        provider: String,
        altitudeMeters: Float?,
        speedMetersPerSecond: Float?,
        timestamp: Instant,
        updatedAt: Instant,
    )

    /**
     * The limit parameter bounds the size of the pending batch.
     */
    suspend fun listPendingLocations(limit: Int): List<EmergencyLocation>

    suspend fun markLocationSyncing(id: String, attemptedAt: Instant)

    suspend fun markLocationsSynced(locationIds: Set<String>)

    /**
     * The retryable flag goes with the failed attempt, so the store can tell a retryable failure
     * from a permanent one.
     */
    suspend fun markLocationSyncFailed(
        id: String,
        attemptedAt: Instant,
        safeErrorMessage: String,
        retryable: Boolean,
    )

    /**
     * Takes separate finishedAt and now instants and returns a nullable session.
     */
    suspend fun finishActiveSession(finishedAt: Instant, now: Instant): EmergencySession?
}

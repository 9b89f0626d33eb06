package com.pelrono.history

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class EmergencySessionDao {
    /**
     * Emits again whenever the emergency_sessions table changes, and gives null once the row has a
     * finishedAtEpochMillis value.
     */
    @Query("SELECT * FROM emergency_sessions WHERE id = 1 AND finishedAtEpochMillis IS NULL")
    abstract fun observeActiveSession(): Flow<EmergencySessionEntity?>

    /**
     * One-shot form of the same filter, which createSessionIfAbsent and finishActiveSession use to
     * find the session they act on.
     */
    @Query("SELECT * FROM emergency_sessions WHERE id = 1 AND finishedAtEpochMillis IS NULL LIMIT 1")
    abstract suspend fun loadActiveSession(): EmergencySessionEntity?

    @Query("SELECT * FROM emergency_sessions WHERE id = 1 AND syncStatus IN ('PENDING', 'FAILED') LIMIT 1")
    abstract suspend fun loadPendingSessionSync(): EmergencySessionEntity?

    @Query("SELECT * FROM emergency_sessions WHERE id = :sessionId LIMIT 1")
    abstract suspend fun loadSession(sessionId: String): EmergencySessionEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertSession(session: EmergencySessionEntity)

    @Update
    abstract suspend fun updateSession(session: EmergencySessionEntity)

    /**
     * Returns the stored active session when there is one; otherwise it inserts the given session
     * and returns that same instance. Under the ABORT strategy the insert throws if the row
     * conflicts with one already stored, for example a finished session.
     */
    @Transaction
    open suspend fun createSessionIfAbsent(session: EmergencySessionEntity): EmergencySessionEntity {
        val existing = loadActiveSession()
        if (existing != null) {
            return existing
        }
        insertSession(session)
        return session
    }

    /**
     * Under IGNORE a conflicting row is skipped and -1 is returned instead of an exception being
     * thrown.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertLocationInternal(location: EmergencyLocationEntity): Long

    @Query(
        """
        UPDATE emergency_sessions SET lastLatitude = :latitude,
            lastLongitude = :longitude,
            lastAccuracyMeters = :accuracyMeters,
            lastProvider = :provider,
            lastSpeedMetersPerSecond = :speedMetersPerSecond,
            lastBearingDegrees = :bearingDegrees,
            lastLocationAtEpochMillis = :capturedAtEpochMillis,
            updatedAtEpochMillis = :updatedAtEpochMillis
        WHERE id = :sessionId
        """,
    )
    /**
     * Writes only the last-location columns and updatedAtEpochMillis, leaving the status and sync
     * columns as they are.
     */
    protected abstract suspend fun updateSessionLastLocationInternal(
        sessionId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        provider: String?,
        speedMetersPerSecond: Float?,
        bearingDegrees: Float?,
        capturedAtEpochMillis: Long,
        updatedAtEpochMillis: Long,
    )

    /**
     * Both writes share one transaction, so the session's last location changes only when the
     * location row was actually stored. A duplicate location leaves both tables unchanged.
     */
    @Transaction
    open suspend fun insertLocationAndUpdateSession(
        location: EmergencyLocationEntity,
        session: EmergencySessionLocationUpdate,
    ) {
        // -1 means the insert was ignored, so the session keeps its last location
        if (insertLocationInternal(location) == -1L) {
            return
        }
        updateSessionLastLocationInternal(
            sessionId = session.sessionId,
            latitude = session.latitude,
            longitude = session.longitude,
            accuracyMeters = session.accuracyMeters,
            provider = session.provider,
            speedMetersPerSecond = session.speedMetersPerSecond,
            bearingDegrees = session.bearingDegrees,
            capturedAtEpochMillis = session.capturedAtEpochMillis,
            updatedAtEpochMillis = session.updatedAtEpochMillis,
        )
    }

    /**
     * Marks the active session as finishing and queues it for sync. Returns the updated row, or
     * null when no session is active.
     */
    @Transaction
    open suspend fun finishActiveSession(
        finishedAtEpochMillis: Long,
        updatedAtEpochMillis: Long,
    ): EmergencySessionEntity? {
        val active = loadActiveSession() ?: return null
        // loadActiveSession only returns rows whose finish time is null, so the elvis always falls
        // through to the passed-in finishedAtEpochMillis.
        updateSession(
            active.copy(
                finishedAtEpochMillis = active.finishedAtEpochMillis ?: finishedAtEpochMillis,
                status = "FINISHING",
                syncStatus = "PENDING",
                updatedAtEpochMillis = updatedAtEpochMillis,
            ),
        )
        // Reloads by id so the caller gets the stored row rather than the in-memory copy. The row
        // now has a finish time, so observeActiveSession emits null.
        return loadSession(active.id)
    }

    @Query(
        """
        SELECT * FROM emergency_locations
        WHERE sessionId = (SELECT id FROM emergency_sessions WHERE id = 1 AND finishedAtEpochMillis IS NULL)
          AND syncStatus IN ('PENDING', 'FAILED')
        ORDER BY timestampEpochMillis ASC
        LIMIT :limit
        """,
    )
    /**
     * Lists only the active session's locations, oldest first, capped at limit. Pending locations
     * of a finished session are not returned.
     */
    abstract suspend fun listPendingLocations(limit: Int): List<EmergencyLocationEntity>

    @Query(
        """
        UPDATE emergency_locations SET syncStatus = 'SYNCING',
            syncAttemptCount = syncAttemptCount + 1,
            lastSyncAttemptAtEpochMillis = :attemptedAtEpochMillis,
            syncError = NULL
        WHERE id = :locationId AND syncStatus IN ('PENDING', 'FAILED')
        """,
    )
    /**
     * The status guard makes this a no-op for rows already SYNCING or SYNCED, so each attempt
     * increments the counter once. For example, a FAILED row with count 2 becomes SYNCING with
     * count 3.
     */
    abstract suspend fun markLocationSyncing(locationId: String, attemptedAtEpochMillis: Long)

    @Query(
        """
        UPDATE emergency_locations SET syncStatus = 'SYNCED', syncError = NULL
        WHERE id IN (:locationIds) AND syncStatus IN ('SYNCING', 'PENDING', 'FAILED')
        """,
    )
    /**
     * Accepts rows in any unsynced state, so a location can be marked synced without a prior
     * markLocationSyncing call.
     */
    abstract suspend fun markLocationsSynced(locationIds: Set<String>)

    @Query(
        """
        UPDATE emergency_locations SET syncStatus = :syncStatus,
            syncError = :error,
            lastSyncAttemptAtEpochMillis = :attemptedAtEpochMillis
        WHERE id = :locationId AND syncStatus IN ('PENDING', 'SYNCING')
        """,
    )
    /**
     * The caller picks the resulting status; FAILED lets listPendingLocations return the row
     * again. Rows already SYNCED or FAILED are left unchanged, and syncAttemptCount is not touched
     * here.
     */
    abstract suspend fun markLocationSyncFailed(locationId: String, attemptedAtEpochMillis: Long, error: String, syncStatus: String)
}

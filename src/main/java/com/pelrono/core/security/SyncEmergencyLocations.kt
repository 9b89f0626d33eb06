/*
 * Sends one batch of pending emergency locations to a remote source and records each outcome.
 * invoke loads the first location's session, marks the batch syncing, then calls syncLocations.
 * Success marks only the returned ids synced, while either failure marks the whole batch failed
 * with the final argument true for temporary and false for permanent failures. It returns the
 * synced count, or 0.
 */
package com.pelrono.core.security

import com.pelrono.core.time.Clock

class SyncEmergencyLocations(
    private val sessionRepository: EmergencySessionRepository,
    private val remoteDataSource: EmergencySessionRemoteDataSource,
    private val clock: Clock,
    private val batchSize: Int = DEFAULT_SYNC_BATCH_SIZE,
) {
    suspend operator fun invoke(): Int {
        val locations = sessionRepository.listPendingLocations(batchSize)
        if (locations.isEmpty()) return 0

        // All locations in a batch are sent with the session of the first one.
        val session = sessionRepository.loadSession(locations.first().sessionLocalId) ?: return 0
        locations.forEach { location ->
            sessionRepository.markLocationSyncing(location.id, clock.now())
        }

        return when (val result = remoteDataSource.syncLocations(session, locations)) {
            is EmergencyRemoteResult.LocationsSynced -> {
                // Locations the remote leaves out of syncedLocationIds stay marked syncing.
                sessionRepository.markLocationsSynced(result.syncedLocationIds)
                result.syncedLocationIds.size
            }
            is EmergencyRemoteResult.TemporaryFailure -> {
                locations.forEach { location ->
                    sessionRepository.markLocationSyncFailed(location.id, clock.now(), result.message.truncateError(), true)
                }
                0
            }
            is EmergencyRemoteResult.PermanentFailure -> {
                locations.forEach { location ->
                    sessionRepository.markLocationSyncFailed(location.id, clock.now(), result.message.truncateError(), false)
                }
                0
            }
            else -> 0
        }
    }

}

private const val DEFAULT_SYNC_BATCH_SIZE = 50
private const val MAX_LOCATION_ERROR_LENGTH = 180

/**
 * Keeps at most 180 characters, so a 250-character message is stored as its first 180.
 */
private fun String.truncateError(): String = take(MAX_LOCATION_ERROR_LENGTH)

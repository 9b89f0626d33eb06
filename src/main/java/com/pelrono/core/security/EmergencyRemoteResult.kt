/*
 * Models the five outcomes of a remote emergency call as one sealed type for exhaustive handling.
 */
package com.pelrono.core.security

sealed interface EmergencyRemoteResult {
    data class Started(
        val remoteStart: EmergencySessionRemoteStart,
    ) : EmergencyRemoteResult

    data class LocationsSynced(
        val syncedLocationIds: Set<String>,
    ) : EmergencyRemoteResult

    data object Finished : EmergencyRemoteResult

    /**
     * Both failure kinds carry only a message, and the type alone tells them apart.
     */
    data class TemporaryFailure(
        val message: String,
    ) : EmergencyRemoteResult

    data class PermanentFailure(
        val message: String,
    ) : EmergencyRemoteResult
}

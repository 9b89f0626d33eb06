/*
 * Declares suspending remote calls to start an emergency session, upload batches of its locations
 * and finish it, each returning EmergencyRemoteResult.
 */
package com.pelrono.core.security

interface EmergencySessionRemoteDataSource {
    suspend fun startSession(session: EmergencySession): EmergencyRemoteResult

    suspend fun syncLocations(
        session: EmergencySession,
        locations: List<EmergencyLocation>,
    ): EmergencyRemoteResult

    suspend fun finishSession(
        session: EmergencySession,
    ): EmergencyRemoteResult
}

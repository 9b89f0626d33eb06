/*
 * Pushes the locally stored emergency session to the remote side: it starts the session remotely
 * when it has no remote id, and finishes it remotely once it has a finish time. invoke picks the
 * session, runs the start step if needed, then hands the result to finishRemoteIfNeeded. Each
 * successful remote step is saved through the repository before returning, so a later call sees
 * the remote id and skips the start.
 */
package com.pelrono.core.security

import com.pelrono.core.time.Clock

class SyncEmergencySession(
    private val sessionRepository: EmergencySessionRepository,
    private val remoteDataSource: EmergencySessionRemoteDataSource,
    private val clock: Clock
) {
    suspend operator fun invoke(): EmergencySessionResult {
        // An active session is preferred over a pending one; with neither, the call is rejected
        // without touching the remote side.
        val session = sessionRepository.loadActiveSession()
            ?: sessionRepository.loadPendingSessionSync()
            ?: return EmergencySessionResult.Rejected(EmergencySessionRejectionReason.NO_ACTIVE_SESSION)
        // A session that is started remotely, unfinished and synced has nothing left to send.
        if (session.isAlreadySyncedActive()) {
            return EmergencySessionResult.Success(session)
        }
        if (session.remoteId == null) {
            val remoteResult = remoteDataSource.startSession(session)
            val started = when (remoteResult) {
                is EmergencyRemoteResult.Started -> {
                    // The session is reloaded by id so changes saved during the remote call are
                    // kept. Status becomes FINISHING when the session already has a finish time.
                    val remoteStart = remoteResult.remoteStart
                    (sessionRepository.loadSession(session.id) ?: session).copy(
                        remoteId = remoteStart.remoteId,
                        accessTokenHash = remoteStart.accessTokenHash,
                        accessTokenExpiresAt = remoteStart.expiresAt,
                        status = if (session.finishedAt == null) EmergencySessionStatus.ACTIVE else EmergencySessionStatus.FINISHING,
                        syncStatus = EmergencySyncStatus.SYNCED,
                        updatedAt = clock.now()
                    ).also { sessionRepository.updateSession(it) }
                }
                is EmergencyRemoteResult.TemporaryFailure,
                is EmergencyRemoteResult.PermanentFailure -> return EmergencySessionResult.Failure(
                    EmergencySessionFailureReason.TECHNICAL_FAILURE,
                    "Emergency session remote start failed."
                )
                else -> session
            }
            // A session finished before it ever reached the remote side is started and finished in
            // this single call.
            return finishRemoteIfNeeded(started)
        }
        return finishRemoteIfNeeded(session)
    }

    private fun EmergencySession.isAlreadySyncedActive(): Boolean =
        remoteId != null && finishedAt == null && syncStatus == EmergencySyncStatus.SYNCED

    private suspend fun finishRemoteIfNeeded(session: EmergencySession): EmergencySessionResult {
        if (session.finishedAt == null) {
            return EmergencySessionResult.Success(session)
        }
        // Only Finished is saved. Both failure kinds become TECHNICAL_FAILURE with the remote
        // message, and any other result returns the session unchanged.
        return when (val remoteResult = remoteDataSource.finishSession(session)) {
            is EmergencyRemoteResult.Finished -> session.copy(
                status = EmergencySessionStatus.FINISHED,
                syncStatus = EmergencySyncStatus.SYNCED,
                updatedAt = clock.now()
            ).also { sessionRepository.updateSession(it) }.let { EmergencySessionResult.Success(it) }
            is EmergencyRemoteResult.TemporaryFailure -> EmergencySessionResult.Failure(
                EmergencySessionFailureReason.TECHNICAL_FAILURE,
                remoteResult.message
            )
            is EmergencyRemoteResult.PermanentFailure -> EmergencySessionResult.Failure(
                EmergencySessionFailureReason.TECHNICAL_FAILURE,
                remoteResult.message
            )
            else -> EmergencySessionResult.Success(session)
        }
    }
}

/*
 * Starts an emergency session for the current journey and returns a result instead of throwing. An
 * active session that already exists is returned unchanged. Otherwise the journey must be in the
 * EMERGENCY state, and a new session is stored locally before location tracking starts and before
 * the server is contacted. If the server accepts the session, it becomes ACTIVE and SYNCED. If the
 * server call fails, the session is still ACTIVE locally, marked FAILED_RETRYABLE, and a
 * background sync is scheduled.
 */
package com.pelrono.core.security

import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import kotlin.coroutines.cancellation.CancellationException

class StartEmergencySession(
    private val sessionRepository: EmergencySessionRepository,
    private val journeyRepository: JourneyRepository,
    private val remoteDataSource: EmergencySessionRemoteDataSource,
    private val syncScheduler: EmergencySyncScheduler,
    private val locationTracker: LocationTracker,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
    private val deviceIdProvider: DeviceIdProvider,
) {
    suspend operator fun invoke(): EmergencySessionResult {
        return try {
            // Returning the stored active session first means repeated calls do not create a
            // second session or restart tracking.
            val existingSession = sessionRepository.loadActiveSession()
            if (existingSession != null) {
                return EmergencySessionResult.Success(existingSession)
            }

            val activeJourney = journeyRepository.loadActiveJourney()
            if (activeJourney == null) {
                return EmergencySessionResult.Rejected(EmergencySessionRejectionReason.NO_ACTIVE_JOURNEY)
            }

            // A missing journey and a journey in any other state both give the same
            // NO_ACTIVE_JOURNEY reason, so callers cannot tell the two cases apart.
            if (activeJourney.state != JourneyState.EMERGENCY) {
                return EmergencySessionResult.Rejected(EmergencySessionRejectionReason.NO_ACTIVE_JOURNEY)
            }

            // One timestamp is shared by startedAt, createdAt and updatedAt.
            val now = clock.now()
            val localSession = EmergencySession(
                id = idGenerator.nextId(),
                driverId = DEFAULT_DRIVER_ID,
                deviceId = deviceIdProvider.deviceId(),
                journeyId = activeJourney.id,
                startedAt = now,
                status = EmergencySessionStatus.STARTING,
                syncStatus = EmergencySyncStatus.PENDING,
                createdAt = now,
                updatedAt = now,
            )

            // A null from createSessionIfAbsent falls back to the stored active session. If that
            // is also null, requireNotNull throws IllegalArgumentException, which the catch below
            // turns into TECHNICAL_FAILURE.
            val savedSession = sessionRepository.createSessionIfAbsent(localSession)
                ?: requireNotNull(sessionRepository.loadActiveSession())
            // Tracking starts under the local id before the remote call, so locations are recorded
            // even when the server is unreachable.
            locationTracker.start(savedSession.id)

            // Remote result types other than the three handled here return savedSession unchanged,
            // still STARTING and PENDING, with no sync scheduled.
            when (val remoteResult = remoteDataSource.startSession(savedSession)) {
                is EmergencyRemoteResult.Started -> {
                    // The session is reloaded by id so that changes stored since creation are
                    // kept, and savedSession is used only when the reload finds nothing.
                    val activeSession = (sessionRepository.loadSession(savedSession.id) ?: savedSession).copy(
                        remoteId = remoteResult.remoteStart.remoteId,
                        status = EmergencySessionStatus.ACTIVE,
                        accessTokenHash = remoteResult.remoteStart.accessTokenHash,
                        accessTokenExpiresAt = remoteResult.remoteStart.expiresAt,
                        syncStatus = EmergencySyncStatus.SYNCED,
                        updatedAt = clock.now(),
                    )
                    sessionRepository.updateSession(activeSession)
                    EmergencySessionResult.Success(activeSession)
                }
                is EmergencyRemoteResult.TemporaryFailure,
                is EmergencyRemoteResult.PermanentFailure -> {
                    // Keep the session active locally and let the scheduler retry the remote sync.
                    val pendingSession = (sessionRepository.loadSession(savedSession.id) ?: savedSession).copy(
                        status = EmergencySessionStatus.ACTIVE,
                        syncStatus = EmergencySyncStatus.FAILED_RETRYABLE,
                        updatedAt = clock.now(),
                    )
                    sessionRepository.updateSession(pendingSession)
                    // Scheduling comes after updateSession, so the stored row already carries
                    // FAILED_RETRYABLE when the sync is queued.
                    syncScheduler.schedule()
                    EmergencySessionResult.Success(pendingSession)
                }
                else -> EmergencySessionResult.Success(savedSession)
            }
        } catch (cancellation: CancellationException) {
            // A cancelled caller stays cancelled rather than getting a failure result.
            throw cancellation
        } catch (cause: Throwable) {
            // Any other throwable, including from tracking or storage, becomes a TECHNICAL_FAILURE,
            // with a fixed message when the cause has none.
            EmergencySessionResult.Failure(
                reason = EmergencySessionFailureReason.TECHNICAL_FAILURE,
                message = cause.message ?: "Emergency session start failed.",
            )
        }
    }
}

/**
 * Every session created here gets this fixed driver id, whatever the device or journey.
 */
private const val DEFAULT_DRIVER_ID = "local-driver"

package com.pelrono.core.security

import com.pelrono.core.time.Clock
import kotlin.coroutines.cancellation.CancellationException

class FinishEmergencySession(
    private val sessionRepository: EmergencySessionRepository,
    private val remoteDataSource: EmergencySessionRemoteDataSource,
    private val syncScheduler: EmergencySyncScheduler,
    private val locationTracker: LocationTracker,
    private val clock: Clock
) {
    suspend operator fun invoke(): EmergencySessionResult {
        return try {
            // finishedAt and now each read the clock, so they can differ slightly. Null means
            // no active session to finish.
            val finished = sessionRepository.finishActiveSession(
                finishedAt = clock.now(),
                now = clock.now()
            ) ?: return EmergencySessionResult.Rejected(
                EmergencySessionRejectionReason.NO_ACTIVE_SESSION
            )

            // Tracking stops once the local finish succeeds, before the remote call, so a remote
            // failure still leaves tracking stopped.
            locationTracker.stop()

            // Only a Finished result marks the session SYNCED. Any other result keeps the local
            // state and defers to background sync.
            when (remoteDataSource.finishSession(finished)) {
                is EmergencyRemoteResult.Finished -> {
                    sessionRepository.updateSession(
                        finished.copy(
                            status = EmergencySessionStatus.FINISHED,
                            syncStatus = EmergencySyncStatus.SYNCED,
                            updatedAt = clock.now()
                        )
                    )
                }
                // Remote finish did not go through; leave it to background sync.
                else -> syncScheduler.schedule()
            }

            // Reloads the stored row and falls back to the local copy if the load returns null.
            EmergencySessionResult.Success(sessionRepository.loadSession(finished.id) ?: finished)
        } catch (cancellation: CancellationException) {
            // A cancelled caller stays cancelled rather than getting a failure result.
            throw cancellation
        } catch (throwable: Throwable) {
            EmergencySessionResult.Failure(
                reason = EmergencySessionFailureReason.TECHNICAL_FAILURE,
                message = throwable.message ?: "Emergency session finish failed."
            )
        }
    }
}

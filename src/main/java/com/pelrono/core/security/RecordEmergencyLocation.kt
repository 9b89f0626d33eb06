/*
 * Validates an incoming location sample, stores it as a pending location row tied to the active
 * session, updates that session's last-known position and asks the sync scheduler to run. Invalid
 * coordinates or no active session give a Rejected result; any other exception except cancellation
 * becomes a technical Failure.
 */
package com.pelrono.core.security

import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import kotlin.coroutines.cancellation.CancellationException

class RecordEmergencyLocation(
    private val sessionRepository: EmergencySessionRepository,
    private val syncScheduler: EmergencySyncScheduler,
    private val clock: Clock,
    private val idGenerator: IdGenerator
) {
    suspend operator fun invoke(sample: EmergencyLocationSample): EmergencySessionResult {
        return try {
            // Validation runs before any repository access, so a rejected sample never reaches
            // storage.
            if (!sample.isValid()) {
                return EmergencySessionResult.Rejected(EmergencySessionRejectionReason.INVALID_LOCATION)
            }

            // The active session supplies both the local and remote session ids stamped on the
            // location row.
            val session = sessionRepository.loadActiveSession()
                ?: return EmergencySessionResult.Rejected(EmergencySessionRejectionReason.NO_ACTIVE_SESSION)

            val now = clock.now()
            // capturedAt comes from the sample and receivedAt is recording time. The row stays
            // PENDING until sync.
            val location = EmergencyLocation(
                id = idGenerator.nextId(),
                sessionLocalId = session.id,
                sessionRemoteId = session.remoteId,
                latitude = sample.latitude,
                longitude = sample.longitude,
                accuracyMeters = sample.accuracyMeters,
                provider = sample.provider,
                altitudeMeters = sample.altitudeMeters,
                speedMetersPerSecond = sample.speedMetersPerSecond,
                bearingDegrees = sample.bearingDegrees,
                capturedAt = sample.capturedAt,
                receivedAt = now,
                syncStatus = EmergencySyncStatus.PENDING
            )

            // Steps run in order: insert, session update, then schedule; an exception at any step
            // skips the later ones and returns Failure.
            sessionRepository.insertLocation(location)
            // The session's copy of the position turns a null provider into an empty string,
            // converts altitude with toFloat and uses the sample's capture time as its timestamp.
            sessionRepository.updateSessionLastLocation(
                sessionId = session.id,
                latitude = sample.latitude,
                longitude = sample.longitude,
                accuracyMeters = sample.accuracyMeters,
                provider = sample.provider.orEmpty(),
                altitudeMeters = sample.altitudeMeters?.toFloat(),
                speedMetersPerSecond = sample.speedMetersPerSecond,
                timestamp = sample.capturedAt,
                updatedAt = now
            )
            syncScheduler.schedule()

            // Reloads the session so the result carries the updated last location, falling back to
            // the earlier copy if the reload returns null.
            EmergencySessionResult.Success(sessionRepository.loadSession(session.id) ?: session)
        } catch (cancellation: CancellationException) {
            // A cancelled caller stays cancelled rather than getting a failure result.
            throw cancellation
        } catch (throwable: Throwable) {
            EmergencySessionResult.Failure(
                reason = EmergencySessionFailureReason.TECHNICAL_FAILURE,
                message = throwable.message ?: "Emergency location record failed."
            )
        }
    }

    /**
     * Bounds are inclusive: latitude 90.0 and longitude -180.0 pass, while latitude 90.1 or
     * accuracy -1 fails; NaN fails every comparison.
     */
    private fun EmergencyLocationSample.isValid(): Boolean {
        return latitude in -90.0..90.0 &&
            longitude in -180.0..180.0 &&
            accuracyMeters >= 0f
    }
}

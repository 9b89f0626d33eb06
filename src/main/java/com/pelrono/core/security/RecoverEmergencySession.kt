/*
 * Restores a stored active emergency session by restarting location tracking and scheduling a
 * sync; returns null when no session is stored.
 */
package com.pelrono.core.security

class RecoverEmergencySession(
    private val sessionRepository: EmergencySessionRepository,
    private val locationTracker: LocationTracker,
    private val syncScheduler: EmergencySyncScheduler,
) {
    suspend operator fun invoke(): EmergencySession? {
        val session = sessionRepository.loadActiveSession() ?: return null
        // Finishing sessions skip tracking but still schedule a sync.
        if (session.status != EmergencySessionStatus.FINISHING) {
            locationTracker.start(session.id)
        }
        syncScheduler.schedule()
        return session
    }
}

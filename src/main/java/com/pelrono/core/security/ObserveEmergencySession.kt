/*
 * Passes through the repository's flow of the active emergency session, whose emitted values may
 * be null.
 */
package com.pelrono.core.security

import kotlinx.coroutines.flow.Flow

class ObserveEmergencySession(
    private val sessionRepository: EmergencySessionRepository
) {
    operator fun invoke(): Flow<EmergencySession?> = sessionRepository.observeActiveSession()
}

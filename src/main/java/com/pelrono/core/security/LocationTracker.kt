package com.pelrono.core.security

import kotlinx.coroutines.flow.Flow

/**
 * Adapter for emergency location tracking.
 */
interface LocationTracker {
    val state: Flow<EmergencyTrackerState>
    suspend fun start(sessionId: String)
    /**
     * Called by FinishEmergencySession after the active session is finished locally.
     */
    suspend fun stop()
}

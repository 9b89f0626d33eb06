package com.pelrono.core.security

import java.time.Clock
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class StartEmergencySessionUseCase(
    private val repository: EmergencySessionRepository,
    private val emergencyPinRepository: EmergencyPinRepository,
    private val apiConfig: ApiConfig,
    private val clock: Clock,
    private val lifecycleCoordinator: EmergencySessionLifecycleCoordinator,
    private val syncScheduler: EmergencySyncScheduler,
    private val uuidFactory: () -> UUID = UUID::randomUUID,
) {
    /**
     * An already active session is returned before the PIN is checked, so a repeat start skips
     * authentication.
     */
    suspend operator fun invoke(emergencyPin: String): EmergencySessionResult {
        val activeSession = repository.loadActiveSession()
        if (activeSession != null) {
            return EmergencySessionResult.Success(activeSession)
        }

        val validation = emergencyPinRepository.validateEmergencyPin(emergencyPin)
        // Every non-Success validation result maps to AUTHENTICATION_REQUIRED.
        if (validation !is EmergencyPinValidationResult.Success) {
            return EmergencySessionResult.Rejected(
                EmergencySessionRejectionReason.AUTHENTICATION_REQUIRED,
            )
        }

        // One instant stamps start, PIN validation, creation and update, so all four match.
        val now = clock.instant()
        val session = EmergencySession(
            id = uuidFactory().toString(),
            driverId = DEFAULT_DRIVER_ID,
            status = EmergencySessionStatus.STARTING,
            startedAt = now,
            pinValidatedAt = now,
            apiBaseUrl = apiConfig.baseUrl,
            createdAt = now,
            updatedAt = now,
        )
        // If another start inserted first, the session already active is returned instead.
        val created = repository.createSessionIfAbsent(session)
            ?: repository.loadActiveSession()

        if (created == null) {
            return EmergencySessionResult.Failure(
                reason = EmergencySessionFailureReason.LOCAL_CREATE_FAILED,
                message = "Nao foi possivel iniciar a sessao emergencial.",
            )
        }

        // Lifecycle start and sync are only requested once a stored session exists.
        lifecycleCoordinator.requestStart()
        syncScheduler.schedule()
        return EmergencySessionResult.Success(created)
    }
}

class ObserveActiveEmergencySessionUseCase(
    private val repository: EmergencySessionRepository,
) {
    operator fun invoke(): Flow<EmergencySession?> = repository.observeActiveSession()
}

class ExitEmergencySessionUseCase(
    private val repository: EmergencySessionRepository,
    private val lifecycleCoordinator: EmergencySessionLifecycleCoordinator,
    private val syncScheduler: EmergencySyncScheduler,
    private val clock: Clock,
) {
    suspend operator fun invoke(
        finishRequested: () -> Unit = {},
        finalizeSession: suspend (EmergencySession) -> Unit = {},
        scheduleFinalSync: () -> Unit = {},
    ): EmergencySession? {
        // This hook runs even when no session is active; the later hooks run only after a session
        // is finished.
        finishRequested()
        val now = clock.instant()
        val finalSession = repository.finishActiveSession(finishedAt = now, now = now) ?: return null
        finalizeSession(finalSession)
        lifecycleCoordinator.requestFinalize()
        syncScheduler.schedule()
        scheduleFinalSync()
        return finalSession
    }
}

private const val DEFAULT_DRIVER_ID = "local-driver"
private const val DEFAULT_SYNC_BATCH_SIZE = 50
private const val MAX_LOCATION_ERROR_LENGTH = 180

/**
 * Caps a stored error message at 180 characters.
 */
private fun String.truncateError(): String = take(MAX_LOCATION_ERROR_LENGTH)

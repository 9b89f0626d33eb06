/*
 * Keeps a local emergency session in step with the journey orchestrator's state and exposes a
 * combined UI status. start launches three collectors under one job. Session updates and tracker
 * states are copied into the status flow, and each journey state goes through synchronize, where a
 * mutex keeps start and finish calls from interleaving. Entering EMERGENCY starts a session; any
 * other state finishes one only if the status already holds a session. stop cancels the
 * collectors, but the scope stays alive, so a later start can launch them again.
 */
package com.pelrono.security

import com.pelrono.core.journey.JourneyState
import com.pelrono.core.security.EmergencySessionResult
import com.pelrono.core.security.EmergencyTrackerState
import com.pelrono.core.security.FinishEmergencySession
import com.pelrono.core.security.LocationTracker
import com.pelrono.core.security.ObserveEmergencySession
import com.pelrono.core.security.RecoverEmergencySession
import com.pelrono.core.security.SecurityEvent
import com.pelrono.core.security.SecurityEventResult
import com.pelrono.core.security.SecurityEventType
import com.pelrono.core.security.SecurityRepository
import com.pelrono.core.security.StartEmergencySession
import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import com.pelrono.journey.JourneyOrchestrator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Coordena sessão local, GPS e reconciliação com o controlador da jornada. */
public class EmergencySessionCoordinator(
    private val orchestrator: JourneyOrchestrator,
    private val startEmergencySession: StartEmergencySession,
    private val finishEmergencySession: FinishEmergencySession,
    private val recoverEmergencySession: RecoverEmergencySession,
    observeEmergencySession: ObserveEmergencySession,
    private val locationTracker: LocationTracker,
    private val repository: SecurityRepository,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * With a SupervisorJob, a failed or cancelled child leaves the scope able to launch later
     * coroutines such as recover or a new start.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutex = Mutex()
    private var job: Job? = null
    private val mutableStatus = MutableStateFlow(EmergencySessionUiStatus())
    public val status: StateFlow<EmergencySessionUiStatus> = mutableStatus.asStateFlow()
    /**
     * The flow is obtained once at construction and collected again on each start.
     */
    private val sessions = observeEmergencySession()

    public fun start() {
        // Repeated start calls do nothing while the collectors are still running.
        if (job?.isActive == true) return
        job = scope.launch {
            launch { sessions.collect { mutableStatus.value = mutableStatus.value.copy(session = it) } }
            launch { orchestrator.status.collect { synchronize(it.currentState) } }
            launch { locationTracker.state.collect { mutableStatus.value = mutableStatus.value.copy(locationTrackerState = it.label()) } }
        }
    }

    public fun stop() {
        job?.cancel()
        job = null
    }

    public fun recover() {
        scope.launch {
            // A null result means nothing was recovered, so no event is recorded. This launch is
            // not part of job, so stop does not cancel it.
            recoverEmergencySession()?.let {
                repository.recordSecurityEvent(event(SecurityEventType.SESSION_RECOVERED, "Sessão recuperada."))
            }
        }
    }

    private suspend fun synchronize(state: JourneyState) {
        mutex.withLock {
            if (state == JourneyState.EMERGENCY) {
                val result = startEmergencySession()
                if (result is EmergencySessionResult.Success) {
                    repository.recordSecurityEvent(
                        event(SecurityEventType.EMERGENCY_SESSION_LOCAL_CREATED, "Sessão de emergência ativa."),
                    )
                }
            } else if (mutableStatus.value.session != null) {
                // The finish request is recorded before finishEmergencySession runs, whatever that
                // call returns.
                repository.recordSecurityEvent(
                    event(SecurityEventType.SESSION_FINISH_REQUESTED, "Encerramento da sessão solicitado."),
                )
                finishEmergencySession()
            }
        }
    }

    /**
     * Every event gets a fresh id, the current time and a SUCCESS result.
     */
    private fun event(type: SecurityEventType, note: String): SecurityEvent = SecurityEvent(
        id = idGenerator.nextId(),
        occurredAt = clock.now(),
        type = type,
        result = SecurityEventResult.SUCCESS,
        note = note,
    )
}

/**
 * Reason-bearing states append the reason's name; for example, Failed with a reason named X
 * becomes "FAILED_X".
 */
private fun EmergencyTrackerState.label(): String =
    when (this) {
        EmergencyTrackerState.Idle -> "IDLE"
        EmergencyTrackerState.Starting -> "STARTING"
        EmergencyTrackerState.Searching -> "SEARCHING"
        EmergencyTrackerState.Tracking -> "TRACKING"
        is EmergencyTrackerState.Unavailable -> "UNAVAILABLE_${reason.name}"
        is EmergencyTrackerState.Failed -> "FAILED_${reason.name}"
    }

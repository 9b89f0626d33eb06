/*
 * Keeps a spoken safety phrase detector in step with the journey state, the saved phrase settings
 * and microphone permission, and turns a detection into an emergency trigger. startMonitoring
 * collects journey status and configuration together and hands each pair to synchronize, which
 * decides under a mutex whether the detector should run. A child coroutine mirrors each detector
 * state into the status flow, records security events and tracks how long listening has been lost,
 * arming a recovery timer when needed. A controlled test borrows the same detector for a fixed
 * window and routes a detection to a test message instead of an emergency.
 */
package com.pelrono.security

import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.security.SecurityEvent
import com.pelrono.core.security.SecurityEventResult
import com.pelrono.core.security.SecurityEventType
import com.pelrono.core.security.SecurityPermissionChecker
import com.pelrono.core.security.SecurityPermissionId
import com.pelrono.core.security.SecurityPermissionStatus
import com.pelrono.core.security.SecurityPhraseConfiguration
import com.pelrono.core.security.SecurityPhraseDetector
import com.pelrono.core.security.SecurityPhraseDetectorError
import com.pelrono.core.security.SecurityPhraseDetectorState
import com.pelrono.core.security.SecurityPhraseSettingsRepository
import com.pelrono.core.security.SecurityPhraseUnavailableReason
import com.pelrono.core.security.SecurityRepository
import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import com.pelrono.journey.JourneyOrchestrator

import java.time.Duration

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The status starts from a default SecurityPhraseProtectionStatus until synchronize or the
 * detector flow fills it in; dispatcher is used only to build the scope.
 */
class SecurityPhraseMonitor(
    private val settingsRepository: SecurityPhraseSettingsRepository,
    private val permissionChecker: SecurityPermissionChecker,
    private val detector: SecurityPhraseDetector,
    private val orchestrator: JourneyOrchestrator,
    private val securityRepository: SecurityRepository,
    private val emergencyLocationServiceController: EmergencyLocationServiceController,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * SupervisorJob keeps one failing child, such as a timer, from cancelling the monitor or the
     * other jobs. One coroutine runs at a time, so the status copies below do not overwrite each
     * other.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher.limitedParallelism(1))
    /**
     * Serializes synchronize, testPhrase, handleDetected, finishControlledTest and the stop reset.
     * Mutex is not reentrant, so the helpers called while it is held (startDetectorIfNeeded,
     * stopDetectorIfNeeded) do not lock it again.
     */
    private val mutex = Mutex()

    /**
     * Every write replaces the value with a copy of the current one, so fields a write does not
     * name keep their earlier values.
     */
    private val mutableStatus = MutableStateFlow(SecurityPhraseProtectionStatus())
    val status: StateFlow<SecurityPhraseProtectionStatus> = mutableStatus.asStateFlow()

    /**
     * True from a monitoring start until the next monitoring stop; it keeps start and stop calls
     * and their events from repeating. testPhrase does not set it.
     */
    private var detectorStartRequested = false
    /**
     * Configuration the detector was started with by monitoring; compared in startDetectorIfNeeded
     * and used by finishControlledTest to resume listening.
     */
    private var activeConfiguration: SecurityPhraseConfiguration? = null
    /**
     * Set while handleDetected is triggering an emergency, so a second detection in that window is
     * ignored.
     */
    private var triggerInProgress = false
    /**
     * While true, a Detected state ends the test instead of triggering an emergency.
     */
    private var controlledTestInProgress = false
    /**
     * Only ever incremented, once per Restarting state, and mirrored into the status.
     */
    private var restartCount = 0
    private var monitorJob: Job? = null
    private var controlledTestJob: Job? = null
    /**
     * At most one recovery timer runs at a time; see scheduleListeningRecoveryTimeout.
     */
    private var listeningRecoveryJob: Job? = null

    fun startMonitoring() {
        // Repeated calls while monitoring runs keep the single existing job.
        if (monitorJob?.isActive == true) {
            return
        }
        monitorJob = scope.launch {
            // Child of monitorJob, so cancelling monitorJob in stopMonitoring also ends detector
            // observation.
            launch { observeDetector() }
            // combine emits only after both flows have a value, then on each change of either;
            // collect handles the pairs one at a time, so synchronize calls from this path never
            // overlap.
            combine(orchestrator.status, settingsRepository.configuration) { journeyStatus, configuration ->
                journeyStatus.currentState to configuration
            }.collect { (journeyState, configuration) ->
                synchronize(journeyState = journeyState, configuration = configuration)
            }
        }
    }

    fun stopMonitoring() {
        monitorJob?.cancel()
        monitorJob = null
        // The reset runs later on the scope, under the mutex, so the detector may still be
        // running when this returns, and a sync from a following start waits for the reset. No stop
        // event is recorded.
        scope.launch {
            mutex.withLock {
                detectorStartRequested = false
                activeConfiguration = null
                listeningRecoveryJob?.cancel()
                listeningRecoveryJob = null
                detector.stop()
                mutableStatus.value = mutableStatus.value.copy(
                    detectorState = SecurityPhraseDetectorState.Idle,
                    shouldListen = false,
                    listeningRecoveryTimedOut = false,
                )
            }
        }
    }

    suspend fun savePhrase(rawPhrase: String): SecurityPhraseSaveResult {
        // SecurityPhraseMatcher decides the normalized form; a blank result is rejected with
        // nothing stored and no event recorded.
        val normalized = SecurityPhraseMatcher().sanitizeConfiguration(rawPhrase)
        if (normalized.isBlank()) {
            return SecurityPhraseSaveResult.Rejected("Informe uma palavra ou frase de segurança.")
        }

        val configuration = SecurityPhraseConfiguration(phrase = normalized)
        // Only the settings are saved here; starting the detector for the new phrase is left to
        // synchronize.
        settingsRepository.saveConfiguration(configuration)
        securityRepository.recordSecurityEvent(
            event(SecurityEventType.SECURITY_PHRASE_CONFIGURED, "Palavra de segurança configurada."),
        )
        mutableStatus.value = mutableStatus.value.copy(configuration = configuration)
        return SecurityPhraseSaveResult.Saved(phrase = normalized, maskedPhrase = maskPhrase(normalized))
    }

    suspend fun refresh() {
        // Reads the current journey snapshot and reloads the configuration directly, so this
        // re-syncs even when startMonitoring has not been called.
        val journeyState = orchestrator.status.value.currentState
        val configuration = settingsRepository.loadConfiguration()
        synchronize(journeyState = journeyState, configuration = configuration)
    }

    suspend fun testPhrase(): SecurityPhraseTestResult {
        val configuration = settingsRepository.loadConfiguration()
        val microphonePermission = microphonePermission()
        // Both checks run before the lock, and the configuration check comes first, so a missing
        // phrase is reported even when the microphone is also denied.
        if (configuration == null || !configuration.enabled || configuration.phrase.isBlank()) {
            return SecurityPhraseTestResult.Rejected("Configure sua palavra de segurança.")
        }
        if (microphonePermission != SecurityPermissionStatus.GRANTED) {
            return SecurityPhraseTestResult.Rejected("Permita o acesso ao microfone.")
        }

        // Returns Started at once; the outcome arrives later as controlledTestStatus in the status
        // flow.
        return mutex.withLock {
            controlledTestInProgress = true
            // Calling testPhrase again cancels the earlier timer, so the window restarts from this
            // call.
            controlledTestJob?.cancel()
            mutableStatus.value = mutableStatus.value.copy(
                configuration = configuration,
                microphonePermission = microphonePermission,
                controlledTestInProgress = true,
                controlledTestStatus = "Teste em andamento. Fale sua palavra de segurança.",
            )
            // Started with the freshly loaded configuration, without touching
            // detectorStartRequested or activeConfiguration and without a listening-started event.
            detector.start(configuration)
            controlledTestJob = scope.launch {
                delay(CONTROLLED_TEST_TIMEOUT_MS)
                // If no detection ended the test first, the timer ends it with the not-recognized
                // message.
                finishControlledTest("Palavra não reconhecida.")
            }
            SecurityPhraseTestResult.Started
        }
    }

    private suspend fun observeDetector() {
        detector.state.collect { state ->
            val previous = mutableStatus.value.detectorState
            // The status is updated before the events below, so observers see the new state even
            // while recording or the trigger suspends.
            updateDetectorState(previous, state)
            when (state) {
                SecurityPhraseDetectorState.Listening -> {
                    // Recorded on every entry into Listening, the first start included.
                    securityRepository.recordSecurityEvent(
                        event(SecurityEventType.SECURITY_PHRASE_DETECTOR_RECOVERED, "Detector escutando."),
                    )
                }

                SecurityPhraseDetectorState.Restarting -> {
                    restartCount += 1
                    mutableStatus.value = mutableStatus.value.copy(restartCount = restartCount)
                }

                is SecurityPhraseDetectorState.Unavailable -> {
                    securityRepository.recordSecurityEvent(
                        event(SecurityEventType.SECURITY_PHRASE_DETECTOR_UNAVAILABLE, state.reason.name),
                    )
                }

                is SecurityPhraseDetectorState.Failed -> {
                    // Stored after updateDetectorState, so a Restarting that follows this Failed
                    // reads it as its restart reason.
                    mutableStatus.value = mutableStatus.value.copy(lastRecognizerError = state.error.name)
                    securityRepository.recordSecurityEvent(
                        event(SecurityEventType.SECURITY_PHRASE_DETECTOR_FAILED, state.error.name),
                    )
                }

                SecurityPhraseDetectorState.Detected -> {
                    if (controlledTestInProgress) {
                        finishControlledTest("Palavra reconhecida.")
                    } else {
                        handleDetected()
                    }
                }

                else -> Unit
            }
        }
    }

    private fun updateDetectorState(previous: SecurityPhraseDetectorState, state: SecurityPhraseDetectorState) {
        val now = clock.now()
        val current = mutableStatus.value
        // Example: with shouldListen true, Restarting at time T sets outsideListeningSince to T
        // and the duration to 0; a Failed at T + 1200 ms keeps T and reports 1200; Listening then
        // clears the start and sets the duration back to 0.
        val outsideListeningSince = if (state == SecurityPhraseDetectorState.Listening) {
            null
        } else {
            // The first non-listening state starts the clock only when listening is expected;
            // later states keep the original start.
            current.outsideListeningSince ?: if (current.shouldListen) now else null
        }
        mutableStatus.value = current.copy(
            detectorState = state,
            lastDetectorState = previous.nameForDiagnostic(),
            lastListeningAt = if (state == SecurityPhraseDetectorState.Listening) now else current.lastListeningAt,
            outsideListeningSince = outsideListeningSince,
            outsideListeningDurationMillis = outsideListeningSince?.let { since ->
                Duration.between(since, now).toMillis()
            } ?: 0L,
            lastRestartReason = state.restartReason(previous, current.lastRecognizerError),
            listeningRecoveryTimedOut = if (state == SecurityPhraseDetectorState.Listening) {
                false
            } else {
                current.listeningRecoveryTimedOut
            },
        )
        // Recovering states arm the timer, other non-listening states leave a running timer alone,
        // and reaching Listening or no longer needing to listen cancels it.
        if (state != SecurityPhraseDetectorState.Listening && mutableStatus.value.shouldListen) {
            if (state.isRecoveringState()) {
                scheduleListeningRecoveryTimeout()
            }
        } else {
            listeningRecoveryJob?.cancel()
            listeningRecoveryJob = null
        }
    }

    // Flags the status as timed out when the detector has not returned to listening in time.
    private fun scheduleListeningRecoveryTimeout() {
        // An active timer is kept, so the limit counts from the first recovering state, not from
        // each restart.
        if (listeningRecoveryJob?.isActive == true) {
            return
        }
        listeningRecoveryJob = scope.launch {
            delay(LISTENING_RECOVERY_TIMEOUT_MS)
            val current = mutableStatus.value
            // Checked again when the delay ends, because the detector may have reached Listening
            // or synchronize may have cleared shouldListen in the meantime.
            if (current.shouldListen && current.detectorState != SecurityPhraseDetectorState.Listening) {
                val now = clock.now()
                mutableStatus.value = current.copy(
                    outsideListeningDurationMillis = current.outsideListeningSince?.let { since ->
                        Duration.between(since, now).toMillis()
                    } ?: 0L,
                    listeningRecoveryTimedOut = true,
                )
            }
            listeningRecoveryJob = null
        }
    }

    private suspend fun synchronize(
        journeyState: JourneyState,
        configuration: SecurityPhraseConfiguration?,
    ) {
        mutex.withLock {
            // Permission is read on each sync, so a grant or revoke takes effect only on the next
            // journey or configuration change, or on refresh.
            val microphonePermission = microphonePermission()
            // Non-null only when the journey state allows listening and the phrase is enabled and
            // non-blank; a valid phrase during EMERGENCY therefore gives shouldListen false.
            val effectiveConfiguration = configuration?.takeIf {
                canListen(journeyState) && it.enabled && it.phrase.isNotBlank()
            }
            val shouldListen = effectiveConfiguration != null
            val nextDetectorState = detectorStateFor(
                configuration = configuration,
                microphonePermission = microphonePermission,
                shouldListen = shouldListen,
            )

            // Each sync clears listeningRecoveryTimedOut; the detector flow and the recovery timer
            // set it again if listening is still lost.
            mutableStatus.value = mutableStatus.value.copy(
                configuration = configuration,
                detectorState = nextDetectorState,
                microphonePermission = microphonePermission,
                shouldListen = shouldListen,
                listeningRecoveryTimedOut = false,
            )

            // Listening also needs the microphone; without it the detector is stopped even though
            // shouldListen stays true in the status.
            if (effectiveConfiguration != null && microphonePermission == SecurityPermissionStatus.GRANTED) {
                startDetectorIfNeeded(effectiveConfiguration)
            } else {
                stopDetectorIfNeeded()
            }
        }
    }

    private suspend fun startDetectorIfNeeded(configuration: SecurityPhraseConfiguration) {
        // A configuration equal to the active one means there is nothing to do, so syncs with
        // unchanged settings neither restart the detector nor log another start event.
        if (detectorStartRequested && activeConfiguration == configuration) {
            return
        }
        if (detectorStartRequested) {
            // A changed configuration stops the running detector first, so it restarts with the
            // new phrase.
            detector.stop()
        }
        detectorStartRequested = true
        activeConfiguration = configuration
        detector.start(configuration)
        securityRepository.recordSecurityEvent(
            event(SecurityEventType.SECURITY_PHRASE_LISTENING_STARTED, "Escuta de seguranca iniciada."),
        )
    }

    private suspend fun stopDetectorIfNeeded() {
        // No-op when monitoring has not started the detector, so repeated syncs log at most one
        // stop event.
        if (!detectorStartRequested) {
            return
        }
        detectorStartRequested = false
        activeConfiguration = null
        detector.stop()
        securityRepository.recordSecurityEvent(
            event(SecurityEventType.SECURITY_PHRASE_LISTENING_STOPPED, "Escuta de seguranca parada."),
        )
    }

    private suspend fun handleDetected() {
        mutex.withLock {
            // A detection during EMERGENCY or during a running trigger records nothing and
            // returns.
            if (triggerInProgress || orchestrator.status.value.currentState == JourneyState.EMERGENCY) {
                return
            }
            triggerInProgress = true
            securityRepository.recordSecurityEvent(
                event(SecurityEventType.SECURITY_PHRASE_DETECTED, "Palavra de seguranca detectada."),
            )
            val result = orchestrator.handle(JourneyCommand.TriggerEmergency)
            if (result is JourneyCommandResult.Success) {
                // runCatching keeps a failure of the location service from skipping the detector
                // stop and the flag reset below.
                runCatching { emergencyLocationServiceController.start() }
                // The detector is stopped after a successful trigger; when the journey status then
                // reaches EMERGENCY, synchronize finds nothing started and records no second stop.
                stopDetectorIfNeeded()
            }
            triggerInProgress = false
        }
    }

    private suspend fun finishControlledTest(message: String) {
        mutex.withLock {
            // Both a detection and the timeout can call this, so only the first call does
            // anything.
            if (!controlledTestInProgress) {
                return
            }
            controlledTestInProgress = false
            detector.stop()
            mutableStatus.value = mutableStatus.value.copy(
                detectorState = SecurityPhraseDetectorState.Idle,
                controlledTestInProgress = false,
                controlledTestStatus = message,
                listeningRecoveryTimedOut = false,
            )
            // Monitoring that had the detector listening gets it back once the test is over.
            activeConfiguration?.let { detector.start(it) }
            // Cancelled last: on a timeout this is the running job itself.
            controlledTestJob?.cancel()
            controlledTestJob = null
        }
    }

    /**
     * The RECORD_AUDIO entry decides; if the checker returns none, the microphone counts as
     * DENIED.
     */
    private suspend fun microphonePermission(): SecurityPermissionStatus =
        permissionChecker.checkRequiredPermissions()
            .firstOrNull { it.id == SecurityPermissionId.RECORD_AUDIO }
            ?.status
            ?: SecurityPermissionStatus.DENIED

    private fun detectorStateFor(
        configuration: SecurityPhraseConfiguration?,
        microphonePermission: SecurityPermissionStatus,
        shouldListen: Boolean,
    ): SecurityPhraseDetectorState = when {
        // Branch order matters: a missing or disabled phrase is reported before missing
        // permission, and only when both pass does the current detector state carry over.
        configuration == null || !configuration.enabled || configuration.phrase.isBlank() ->
            SecurityPhraseDetectorState.Unavailable(SecurityPhraseUnavailableReason.MISSING_CONFIGURATION)
        microphonePermission != SecurityPermissionStatus.GRANTED ->
            SecurityPhraseDetectorState.Unavailable(SecurityPhraseUnavailableReason.MISSING_PERMISSION)
        // Keeps whatever the detector flow last wrote, so a sync does not overwrite a live
        // Listening state.
        shouldListen -> mutableStatus.value.detectorState
        else -> SecurityPhraseDetectorState.Idle
    }

    /**
     * The when has no else, so a new JourneyState will not compile until it is placed in one of
     * the two groups.
     */
    private fun canListen(state: JourneyState): Boolean = when (state) {
        JourneyState.OFF,
        JourneyState.EMERGENCY,
        JourneyState.ENDING,
        -> false

        JourneyState.PREPARING,
        JourneyState.AVAILABLE,
        JourneyState.ANALYZING_RIDE,
        JourneyState.RIDE_CONFIRMED,
        JourneyState.IN_TRIP,
        JourneyState.POST_TRIP,
        JourneyState.PAUSED,
        -> true
    }

    /**
     * Every event is recorded as SUCCESS, with a fresh id and the current time.
     */
    private fun event(type: SecurityEventType, note: String): SecurityEvent = SecurityEvent(
        id = idGenerator.nextId(),
        occurredAt = clock.now(),
        type = type,
        result = SecurityEventResult.SUCCESS,
        note = note,
    )

    private companion object {
        // Controlled test window, counted from the latest testPhrase call.
        const val CONTROLLED_TEST_TIMEOUT_MS = 8_000L
        // How long a recovering detector may stay out of Listening while listening is expected
        // before listeningRecoveryTimedOut is set.
        const val LISTENING_RECOVERY_TIMEOUT_MS = 5_000L
    }
}

private const val CONTROLLED_TEST_TIMEOUT_MILLIS = 8_000L

private const val LISTENING_RECOVERY_GRACE_MILLIS = 5_000L

/**
 * Example: Unavailable(MISSING_PERMISSION) gives UNAVAILABLE_MISSING_PERMISSION, which is stored
 * as lastDetectorState.
 */
internal fun SecurityPhraseDetectorState.nameForDiagnostic(): String {
    return when (this) {
        SecurityPhraseDetectorState.Idle -> "IDLE"
        SecurityPhraseDetectorState.Starting -> "STARTING"
        SecurityPhraseDetectorState.Listening -> "LISTENING"
        SecurityPhraseDetectorState.Restarting -> "RESTARTING"
        SecurityPhraseDetectorState.Detected -> "DETECTED"
        is SecurityPhraseDetectorState.Unavailable -> "UNAVAILABLE_${reason.name}"
        is SecurityPhraseDetectorState.Failed -> "FAILED_${error.name}"
    }
}

/**
 * Only states that return true here arm the recovery timer in updateDetectorState.
 */
internal fun SecurityPhraseDetectorState.isRecoveringState(): Boolean {
    return when (this) {
        SecurityPhraseDetectorState.Starting,
        SecurityPhraseDetectorState.Restarting -> true
        is SecurityPhraseDetectorState.Failed -> error.isRecoverable()
        SecurityPhraseDetectorState.Idle,
        SecurityPhraseDetectorState.Listening,
        SecurityPhraseDetectorState.Detected,
        is SecurityPhraseDetectorState.Unavailable -> false
    }
}

/**
 * Errors outside this list fall to else and count as not recoverable, so no recovery timer starts
 * for them.
 */
private fun SecurityPhraseDetectorError.isRecoverable(): Boolean {
    return when (this) {
        SecurityPhraseDetectorError.CLIENT,
        SecurityPhraseDetectorError.NO_MATCH,
        SecurityPhraseDetectorError.SPEECH_TIMEOUT,
        SecurityPhraseDetectorError.NETWORK,
        SecurityPhraseDetectorError.RECOGNIZER_BUSY,
        -> true

        else -> false
    }
}

/**
 * Branch order matters: Failed(NETWORK) gives NETWORK, and the Restarting right after it also
 * gives NETWORK through lastError; a Restarting after any other state gets the fixed text instead.
 */
internal fun SecurityPhraseDetectorState.restartReason(
    previous: SecurityPhraseDetectorState,
    lastError: String,
): String {
    return when {
        this is SecurityPhraseDetectorState.Failed -> error.name
        this == SecurityPhraseDetectorState.Restarting &&
            previous is SecurityPhraseDetectorState.Failed -> lastError
        this == SecurityPhraseDetectorState.Restarting -> "Fim de fala, silêncio ou processamento do recognizer"
        this == SecurityPhraseDetectorState.Starting -> "Inicialização do recognizer"
        else -> "Sem reinício registrado"
    }
}

// Keeps only the first and last letter of each word visible.
internal fun maskPhrase(phrase: String): String {
    // Splitting on single spaces and dropping blanks collapses repeated spaces, and words of one
    // or two characters are hidden completely: "help me  now" gives "h**p ** n*w".
    return phrase
        .split(" ")
        .filter(String::isNotBlank)
        .joinToString(" ") { word ->
            when {
                word.length <= 2 -> "*".repeat(word.length)
                else -> "${word.first()}${"*".repeat(word.length - 2)}${word.last()}"
            }
        }
}

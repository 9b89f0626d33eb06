/*
 * Keeps one JourneyUiState in a MutableStateFlow that is fed by five collectors, launched in init,
 * over the orchestrator, security, phrase, emergency-session and ride flows. Screen actions either
 * edit form inputs in that state or launch a coroutine that sends a JourneyCommand or a
 * coordinator call and writes back the resulting message. Four more collectors watch booleans
 * derived from the state itself and, through distinctUntilChanged, start or stop the services only
 * when those booleans change. Mapping helpers such as toUiState and toSecurityUiState copy from
 * the current state, so fields filled by one source survive updates from another.
 */
package com.pelrono.journey

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrono.AppConfig
import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.journey.JourneyStatus
import com.pelrono.core.ride.Ride
import com.pelrono.core.ride.RideRepository
import com.pelrono.core.security.EmergencySyncStatus
import com.pelrono.core.security.EmergencyTrackerUnavailableReason
import com.pelrono.core.security.SecurityPermissionCheck
import com.pelrono.core.security.SecurityPermissionId
import com.pelrono.core.security.SecurityPermissionStatus
import com.pelrono.core.security.SecurityPhraseDetectorState
import com.pelrono.core.security.SecurityPhraseUnavailableReason
import com.pelrono.journey.JourneyEventRow.Companion.toEventRow
import com.pelrono.security.ContactSaveResult
import com.pelrono.security.EmergencyLocationServiceController
import com.pelrono.security.EmergencySessionCoordinator
import com.pelrono.security.EmergencySessionUiStatus
import com.pelrono.security.JourneyRecordingServiceController
import com.pelrono.security.SecurityCoordinator
import com.pelrono.security.SecurityPhraseMonitor
import com.pelrono.security.SecurityPhraseProtectionStatus
import com.pelrono.security.SecurityPhraseSaveResult
import com.pelrono.security.SecurityPhraseServiceController
import com.pelrono.security.SecurityPhraseTestResult
import com.pelrono.security.SecurityStatus
import com.pelrono.security.nameForDiagnostic
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Joins the journey orchestrator, the security coordinators and the ride repository into one
 * JourneyUiState, sends each screen action as a command or call, and starts or stops the three
 * foreground services as that state asks.
 */
@HiltViewModel
class JourneyViewModel @Inject constructor(
    private val orchestrator: JourneyOrchestrator,
    private val securityCoordinator: SecurityCoordinator,
    private val securityPhraseMonitor: SecurityPhraseMonitor,
    private val securityPhraseServiceController: SecurityPhraseServiceController,
    private val emergencySessionCoordinator: EmergencySessionCoordinator,
    private val emergencyLocationServiceController: EmergencyLocationServiceController,
    private val journeyRecordingServiceController: JourneyRecordingServiceController,
    private val rideRepository: RideRepository,
) : ViewModel() {
    /**
     * The zone is read once at construction, so a later change of the device zone does not show in
     * formatted times.
     */
    internal val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault())

    /**
     * The diagnostic section starts with the backend base URL; every other field keeps
     * JourneyUiState's defaults until the collectors deliver data.
     */
    internal val mutableUiState = MutableStateFlow(
        JourneyUiState(diagnostic = DiagnosticUiState(emergencyApiBaseUrl = AppConfig.backendBaseUrl)),
    )
    /**
     * The screen gets a read-only view. Writes go through mutableUiState.update, whose lambda may
     * run again on contention, so the changes passed to it must have no side effects.
     */
    val uiState: StateFlow<JourneyUiState> = mutableUiState.asStateFlow()

    init {
        // Each source is collected in its own coroutine, so a slow collector does not hold back
        // the others.
        viewModelScope.launch { orchestrator.status.collect(JourneyStatusCollector(this@JourneyViewModel)) }
        viewModelScope.launch { securityCoordinator.status.collect(SecurityStatusCollector(this@JourneyViewModel)) }
        viewModelScope.launch {
            securityPhraseMonitor.status.collect(SecurityPhraseProtectionStatusCollector(this@JourneyViewModel))
        }
        viewModelScope.launch {
            emergencySessionCoordinator.status.collect(EmergencySessionUiStatusCollector(this@JourneyViewModel))
        }
        viewModelScope.launch { rideRepository.observeActiveRide().collect(RideCollector(this@JourneyViewModel)) }
        // Stopping the phrase service also stops monitoring, so a journey that becomes active again
        // starts it anew.
        viewModelScope.launch {
            // With distinctUntilChanged, startMonitoring runs on the first emission if that value
            // is true, and after that only when the flag goes from false to true; becoming
            // inactive does nothing here.
            uiState.map { it.hasActiveJourneyForVoiceProtection }.distinctUntilChanged().collect { active ->
                if (active) securityPhraseMonitor.startMonitoring()
            }
        }
        viewModelScope.launch {
            // The first emission calls either start() or stop(), which brings the service in line
            // with the initial state; later calls follow only changes of both conditions taken
            // together.
            uiState.map { it.hasActiveJourneyForVoiceProtection && it.security.shouldStartVoiceProtectionService }
                .distinctUntilChanged()
                .collect { if (it) securityPhraseServiceController.start() else securityPhraseServiceController.stop() }
        }
        viewModelScope.launch {
            // The when reads the journey id from uiState.value at collection time, not from the
            // mapped value. When the emergency flag turns false while a journey is still running,
            // the recording service is started again instead of the location service being
            // stopped.
            uiState.map { it.canResolveEmergency || it.security.emergencySessionActive }
                .distinctUntilChanged()
                .collect {
                    // The journey's protection runs in the same service, so a journey still active
                    // keeps it and gets its protection text back.
                    when {
                        it -> emergencyLocationServiceController.markEmergencyTriggered()
                        uiState.value.activeJourneyId != null -> journeyRecordingServiceController.start()
                        else -> emergencyLocationServiceController.stop()
                    }
                }
        }
        viewModelScope.launch {
            // Follows only whether a journey id is set, so moving between journey states while one
            // journey stays active neither starts nor stops the recording service again.
            uiState.map { it.activeJourneyId != null }
                .distinctUntilChanged()
                .collect { if (it) journeyRecordingServiceController.start() else journeyRecordingServiceController.stop() }
        }
        // Called synchronously in the constructor, after the collector coroutines are launched and
        // before the orchestrator and security initialization.
        emergencySessionCoordinator.start()
        securityPhraseMonitor.startMonitoring()
        viewModelScope.launch {
            // Both run in order in one coroutine: security initialization starts only after the
            // orchestrator has finished initializing.
            orchestrator.initialize()
            securityCoordinator.initialize()
        }
    }

    fun startJourney() = send(JourneyCommand.StartJourney)

    fun completeInternalPreparation() = send(JourneyCommand.CompletePreparation)

    fun pauseJourney() = send(JourneyCommand.PauseJourney)

    fun resumeJourney() = send(JourneyCommand.ResumeJourney)

    /**
     * Requests the end and completes it; a journey already in ENDING is only completed.
     */
    fun endJourney() {
        viewModelScope.launch {
            // status.value is read after the request returns, so the ENDING check sees the state
            // that the request produced; the message shown comes from the last command sent.
            val request = orchestrator.handle(JourneyCommand.RequestJourneyEnd)
            val result = if (orchestrator.status.value.currentState == JourneyState.ENDING) {
                orchestrator.handle(JourneyCommand.CompleteJourneyEnd)
            } else {
                request
            }
            showMessage(result.message)
        }
    }

    fun refreshSecurity() {
        viewModelScope.launch { securityCoordinator.evaluateSecurity() }
    }

    fun refreshVoiceProtection() {
        viewModelScope.launch { securityPhraseMonitor.refresh() }
    }

    fun updateContactName(value: String) = updateSecurity { it.copy(contactNameInput = value) }

    fun updateContactPhone(value: String) = updateSecurity { it.copy(contactPhoneInput = value) }

    fun saveEmergencyContact() {
        // The inputs are captured before the coroutine starts. On success both fields are reset to
        // empty; on rejection they are kept for the user to correct.
        val security = mutableUiState.value.security
        viewModelScope.launch {
            when (val result = securityCoordinator.savePrimaryEmergencyContact(security.contactNameInput, security.contactPhoneInput)) {
                is ContactSaveResult.Saved -> mutableUiState.update {
                    it.copy(
                        message = "Contato de emergência salvo.",
                        security = it.security.copy(contactNameInput = "", contactPhoneInput = ""),
                    )
                }
                is ContactSaveResult.Rejected -> showMessage(result.message)
            }
        }
    }

    fun updateSecurityPhrase(value: String) = updateSecurity { it.copy(securityPhraseInput = value) }

    fun saveSecurityPhrase() {
        val phrase = mutableUiState.value.security.securityPhraseInput
        // The in-progress flag is set synchronously, before the save starts, and both result
        // branches clear it.
        updateSecurity { it.copy(securityPhraseActionInProgress = true) }
        viewModelScope.launch {
            val result = securityPhraseMonitor.savePhrase(phrase)
            updateSecurity {
                when (result) {
                    is SecurityPhraseSaveResult.Saved -> it.copy(
                        securityPhraseInput = "",
                        securityPhraseMasked = result.maskedPhrase,
                        securityPhraseConfigured = true,
                        securityPhraseStatus = "Palavra de segurança configurada.",
                        securityPhraseActionInProgress = false,
                    )
                    is SecurityPhraseSaveResult.Rejected -> it.copy(
                        securityPhraseStatus = result.message,
                        securityPhraseActionInProgress = false,
                    )
                }
            }
        }
    }

    /**
     * Monitoring observes the detector, so it runs before the controlled test even with no journey.
     */
    fun testSecurityPhrase() {
        securityPhraseMonitor.startMonitoring()
        viewModelScope.launch {
            val result = securityPhraseMonitor.testPhrase()
            // Only a rejection is written here; the running and finished test status arrives
            // through securityPhraseMonitor.status as controlledTestStatus in mergeSecurityPhrase.
            if (result is SecurityPhraseTestResult.Rejected) {
                updateSecurity { it.copy(securityPhraseTestStatus = result.message) }
            }
        }
    }

    fun startEmergencyConfirmation() {
        // The pending flag changes on screen at once, while the coordinator records the change in
        // a coroutine.
        updateSecurity { it.copy(emergencyConfirmationPending = true) }
        viewModelScope.launch { securityCoordinator.markEmergencyConfirmationStarted() }
    }

    fun cancelEmergencyConfirmation() {
        updateSecurity { it.copy(emergencyConfirmationPending = false) }
        viewModelScope.launch { securityCoordinator.markEmergencyConfirmationCancelled() }
    }

    /**
     * Both go through sendEmergency, which sets the confirmation and in-progress flags around the
     * command.
     */
    fun confirmEmergency() = sendEmergency(JourneyCommand.TriggerEmergency)

    fun resolveEmergency() = sendEmergency(JourneyCommand.ResolveEmergency)

    fun updateRideOrigin(value: String) = updateRide { it.copy(originInput = value) }

    fun updateRideDestination(value: String) = updateRide { it.copy(destinationInput = value) }

    fun updateRideGrossValue(value: String) = updateRide { it.copy(grossValueInput = value) }

    fun updateRideNotes(value: String) = updateRide { it.copy(notesInput = value) }

    /**
     * Unreadable value text becomes 0 cents, which the orchestrator rejects as invalid ride data.
     */
    fun createRide() {
        val ride = mutableUiState.value.ride
        // The value text is trimmed and a comma becomes a decimal point. " 12,5 " gives 12.5 and
        // 1250 cents, while "1.234,56" becomes "1.234.56", fails to parse and yields 0.
        // roundToLong absorbs float error, so 0.1 × 100 = 10.000000000000002 becomes 10.
        send(
            JourneyCommand.CreateRide(
                origin = ride.originInput,
                destination = ride.destinationInput,
                grossValueCents = ride.grossValueInput.trim().replace(',', '.').toDoubleOrNull()
                    ?.let { (it * CENTS_IN_UNIT).roundToLong() } ?: 0L,
                notes = ride.notesInput,
            ),
        )
    }

    /**
     * Each ride action needs an active ride id; sendRide does nothing when there is none.
     */
    fun confirmRide() = sendRide { JourneyCommand.ConfirmRide(it) }

    fun startRide() = sendRide { JourneyCommand.StartRide(it) }

    fun finishRide() = sendRide { JourneyCommand.FinishRide(it) }

    fun cancelRide() = sendRide { JourneyCommand.CancelRide(it) }

    internal fun toUiState(
        status: JourneyStatus,
        formatter: DateTimeFormatter,
        message: String?,
        previousState: JourneyUiState,
    ): JourneyUiState {
        // Every action flag below depends only on the current state, except canStart, which needs
        // the active journey to be null.
        val state = status.currentState
        val journey = status.activeJourney
        // Copying previousState keeps the security, diagnostic and other sections that are not set
        // here. Feedback example: a previous state of AVAILABLE (canStartEmergency true) and a new
        // state of EMERGENCY add 1. The next update, still in EMERGENCY, sees canStartEmergency
        // false in that copy and adds 0, so entering an emergency once gives one increment.
        return previousState.copy(
            stateName = state.displayName,
            activeJourneyId = journey?.id,
            startedAt = journey?.startedAt?.let(formatter::format) ?: "Sem Jornada ativa",
            updatedAt = journey?.updatedAt?.let(formatter::format) ?: "Sem atualização",
            wasRecovered = status.wasRecovered,
            diagnosticMessage = status.diagnosticMessage,
            message = message,
            canStart = journey == null,
            canCompleteInternalPreparation = state == JourneyState.PREPARING,
            canPause = state == JourneyState.AVAILABLE,
            canResume = state == JourneyState.PAUSED,
            canEnd = state in setOf(
                JourneyState.PREPARING,
                JourneyState.AVAILABLE,
                JourneyState.PAUSED,
                JourneyState.POST_TRIP,
                JourneyState.ENDING,
            ),
            canStartEmergency = state != JourneyState.OFF && state != JourneyState.EMERGENCY && state != JourneyState.ENDING,
            canResolveEmergency = state == JourneyState.EMERGENCY,
            history = status.history.map { it.toEventRow(formatter) },
            ride = previousState.ride.withJourneyState(state),
            // Only an emergency entered from a running journey counts as a new event; a recovered
            // one does not.
            emergencyFeedbackEventId = previousState.emergencyFeedbackEventId +
                if (state == JourneyState.EMERGENCY && previousState.canStartEmergency) 1 else 0,
        )
    }

    /**
     * Keeps the form inputs and history already in the state.
     */
    internal fun toRideUiState(ride: Ride, formatter: DateTimeFormatter): RideUiState =
        mutableUiState.value.ride.copy(
            activeRideId = ride.id.takeIf { ride.isActive },
            status = ride.status.displayName,
            origin = ride.origin,
            destination = ride.destination,
            grossValue = ride.grossValueCents.formatMoney(),
            startedAt = ride.startedAt?.let(formatter::format) ?: "-",
            finishedAt = ride.finishedAt?.let(formatter::format) ?: "-",
            notes = ride.notes,
        ).withJourneyState(orchestrator.status.value.currentState)

    /**
     * Used when there is no ride to show. It keeps the four form inputs and the history; every
     * other field falls back to RideUiState's defaults before the action flags are recomputed from
     * the orchestrator's current state.
     */
    internal fun emptyRideUiState(state: JourneyUiState): RideUiState =
        RideUiState(
            originInput = state.ride.originInput,
            destinationInput = state.ride.destinationInput,
            grossValueInput = state.ride.grossValueInput,
            notesInput = state.ride.notesInput,
            history = state.ride.history,
        ).withJourneyState(orchestrator.status.value.currentState)

    /**
     * Replaces the whole history list with the repository's events for this ride, mapped to rows
     * with the view model's formatter.
     */
    internal suspend fun loadRideHistory(rideId: String) {
        val history = rideRepository.listEvents(rideId).map { RideEventRow.fromRideEvent(it, formatter) }
        updateRide { it.copy(history = history) }
    }

    /**
     * Keeps the inputs and the phrase and emergency fields, which other flows fill.
     */
    internal fun toSecurityUiState(status: SecurityStatus, formatter: DateTimeFormatter): SecurityUiState {
        // A null evaluation gives NOT_READY, no requirement rows and zero counts.
        val evaluation = status.evaluation
        // With firstOrNull, a missing permission entry leaves these null; the fields below then
        // show DENIED and turn the request and settings flags off.
        val notification = status.permissions.firstOrNull { it.id == SecurityPermissionId.POST_NOTIFICATIONS }
        val microphone = status.permissions.firstOrNull { it.id == SecurityPermissionId.RECORD_AUDIO }
        // All three location permissions are gathered. Any one granted counts as location
        // available, and the request and settings flags matter only while none is granted.
        val location = status.permissions.filter { it.id.isLocationPermission() }
        val locationGranted = location.any { it.status == SecurityPermissionStatus.GRANTED }
        // Example: fine DENIED and coarse GRANTED give "disponível" and turn off both the location
        // request and the settings prompt; distinct() drops equal requirement entries before they
        // become rows.
        return mutableUiState.value.security.copy(
            gateStatus = evaluation?.status?.name ?: "NOT_READY",
            requirements = evaluation?.requirements.orEmpty().distinct().map {
                SecurityRequirementRow(
                    name = it.name,
                    status = it.status.name,
                    severity = it.severity.name,
                    reason = it.reason,
                    recommendedAction = it.recommendedAction,
                    checkedAt = formatter.format(it.checkedAt),
                )
            },
            blockingCount = evaluation?.blockingRequirements?.size ?: 0,
            pendingCount = evaluation?.pendingRequirements?.size ?: 0,
            primaryContactName = status.primaryContact?.name,
            primaryContactPhone = status.primaryContact?.phone,
            notificationPermission = notification?.status?.name ?: "DENIED",
            notificationPermissionState = notification.notificationState(),
            notificationPermissionName = notification?.androidPermission,
            locationPermissionLabel = when {
                // Order matters: a granted permission wins over a settings block, which wins over
                // the plain request text.
                locationGranted -> "disponível"
                location.any { it.requiresSettings } -> "bloqueado nas configurações"
                else -> "permissão necessária"
            },
            driverLocationState = driverLocationState(
                locationGranted,
                emergencySessionCoordinator.status.value.locationTrackerState,
            ),
            canRequestLocationPermission = !locationGranted && location.any { it.canRequestAgain },
            requiresLocationSettings = !locationGranted && location.any { it.requiresSettings },
            canRequestNotificationPermission = notification?.canRequestAgain == true,
            requiresNotificationSettings = notification?.requiresSettings == true,
            securityHistoryCount = status.events.size,
            microphonePermission = microphone?.status?.name ?: "DENIED",
            microphonePermissionName = microphone?.androidPermission,
            canRequestMicrophonePermission = microphone?.canRequestAgain == true,
            requiresMicrophoneSettings = microphone?.requiresSettings == true,
        )
    }

    /**
     * Takes the current security section and the latest session status; it reads the previous
     * emergencySessionActive to tell a session that has just ended from one that never ran.
     */
    internal fun mergeEmergencySession(security: SecurityUiState, status: EmergencySessionUiStatus): SecurityUiState {
        val session = status.session
        // A session counts as active only while it exists and has no finishedAt.
        val active = session != null && session.finishedAt == null
        val latitude = session?.lastLatitude
        val longitude = session?.lastLongitude
        // Both coordinates must be present and within range; a latitude of 91.0 or a null
        // longitude leaves hasCoordinates false.
        val hasCoordinates = latitude != null && longitude != null &&
            latitude in LATITUDE_MIN..LATITUDE_MAX && longitude in LONGITUDE_MIN..LONGITUDE_MAX
        val lastUpdatedAt = session?.lastUpdatedAt
        // Age is measured against the clock when this merge runs, so it changes only when a new
        // status arrives. An age of 31000 ms passes the 30000 ms limit and shows the location as
        // unavailable, and 1999 ms shows as "1s" in the age label.
        val locationAgeMillis = lastUpdatedAt?.let { Duration.between(it, Instant.now()).toMillis() }
        val remoteId = session?.remoteId
        // The share link is built only for an active session with a remote id. With a token hash
        // the link ends in ?token= followed by the hash; otherwise it has no query.
        return security.copy(
            driverLocationState = driverLocationState(
                security.locationPermissionLabel == "disponível",
                status.locationTrackerState,
            ),
            emergencySessionActive = active,
            emergencySessionStatus = when {
                // Example: a section that was active and a session that is now finished give the
                // ended text; when neither is active, the earlier text is kept.
                active -> "Sessão de emergência ativa"
                security.emergencySessionActive -> "Sessão de emergência encerrada"
                else -> security.emergencySessionStatus
            },
            emergencyLocationPendingSync = session != null && session.syncStatus != EmergencySyncStatus.SYNCED,
            emergencyShareUrl = if (active && remoteId != null) {
                "${AppConfig.backendBaseUrl}/emergency/session/$remoteId" +
                    session?.accessTokenHash?.let { "?token=$it" }.orEmpty()
            } else {
                null
            },
            emergencyLocalProtectionLabel = if (active) "Proteção local ativa" else "Proteção local inativa",
            emergencyLocationLabel = if (
                hasCoordinates && locationAgeMillis != null &&
                locationAgeMillis <= MAX_ACTIVE_LOCATION_AGE_SECONDS * MILLIS_IN_SECOND
            ) {
                "Localização sendo registrada"
            } else {
                "Localização indisponível"
            },
            emergencyContactSendLabel = if (session?.syncStatus == EmergencySyncStatus.SYNCED) "Envio concluído" else "Envio pendente",
            diagnosticSessionId = session?.id,
            diagnosticSessionSyncStatus = session?.syncStatus?.name ?: "Sem sessão ativa",
            diagnosticLastLocation = when {
                // Without a session this text wins; a session whose position is missing or out of
                // range shows Sem posição.
                session == null -> "Sem sessão ativa"
                hasCoordinates -> "$latitude, $longitude"
                else -> "Sem posição"
            },
            diagnosticLastLocationAt = lastUpdatedAt?.let(formatter::format) ?: "Sem timestamp",
            diagnosticLatitude = latitude?.toString() ?: "-",
            diagnosticLongitude = longitude?.toString() ?: "-",
            diagnosticAccuracy = session?.lastAccuracyMeters?.let { "$it m" } ?: "-",
            diagnosticCapturedAt = lastUpdatedAt?.toString() ?: "-",
            diagnosticLocalLocationCount = (session?.localLocationCount ?: 0).toString(),
            diagnosticLastLocationAge = locationAgeMillis?.let { "${it / MILLIS_IN_SECOND}s" } ?: "Sem posição",
            diagnosticLocationProvider = session?.lastProvider ?: "-",
            diagnosticLocationServiceState = if (active) status.locationTrackerState else "inativo",
        )
    }

    internal fun mergeSecurityPhrase(security: SecurityUiState, status: SecurityPhraseProtectionStatus): SecurityUiState {
        // True only for a non-null configuration that is enabled and has a non-blank phrase; a
        // null configuration gives null == true, which is false.
        val configured = status.configuration?.let { it.enabled && it.phrase.isNotBlank() } == true
        val detectorState = status.detectorState
        val merged = security.copy(
            securityPhraseMasked = status.maskedPhrase,
            securityPhraseConfigured = configured,
            // A save or rejection message stays until the configuration itself changes.
            securityPhraseStatus = when {
                // Example: configured stays true after a save, so the save message remains; a
                // change from true to false shows the not-configured text.
                configured == security.securityPhraseConfigured -> security.securityPhraseStatus
                configured -> "Palavra de segurança configurada."
                else -> "Palavra de segurança não configurada"
            },
            securityPhraseTestStatus = status.controlledTestStatus,
            securityPhraseTestInProgress = status.controlledTestInProgress,
            microphonePermission = status.microphonePermission.name,
            voiceProtectionShouldListen = status.shouldListen,
            voiceProtectionDetectorState = detectorState.nameForDiagnostic(),
            speechRecognizerAvailability = when {
                // Compared by equality with that one reason. Other Unavailable reasons fall
                // through to the listening check, and with no listening time the previous text is
                // kept.
                detectorState == SecurityPhraseDetectorState.Unavailable(SecurityPhraseUnavailableReason.RECOGNIZER_UNAVAILABLE) ->
                    "indisponível"
                status.lastListeningAt != null -> "disponível"
                else -> security.speechRecognizerAvailability
            },
            lastRecognizerError = status.lastRecognizerError,
            recognizerRestartCount = status.restartCount,
            lastVoiceDetectorState = status.lastDetectorState,
            lastVoiceListeningAt = status.lastListeningAt?.let(formatter::format) ?: "Sem LISTENING registrado",
            voiceOutsideListeningDuration = "${status.outsideListeningDurationMillis / MILLIS_IN_SECOND}s",
            lastVoiceRestartReason = status.lastRestartReason,
        )
        // Recoverable recognizer errors are part of normal continuous listening.
        val detectorListening = when (detectorState) {
            // Idle and Unavailable count as not listening, and a Failed state counts as listening
            // only for error names in RECOVERABLE_RECOGNIZER_ERRORS, so NO_MATCH keeps the label
            // active; every other state counts as listening.
            SecurityPhraseDetectorState.Idle, is SecurityPhraseDetectorState.Unavailable -> false
            is SecurityPhraseDetectorState.Failed -> detectorState.error.name in RECOVERABLE_RECOGNIZER_ERRORS
            else -> true
        }
        // A second copy is needed because shouldStartVoiceProtectionService must read the
        // configured flag, microphone permission and listen flag just written into merged, not the
        // older values in security.
        return merged.copy(
            voiceProtectionStatusLabel = if (
                merged.shouldStartVoiceProtectionService && detectorListening && !status.listeningRecoveryTimedOut
            ) {
                "Proteção por voz ativa"
            } else {
                "Proteção por voz indisponível"
            },
        )
    }

    /**
     * trackerState is matched as text. Only UNAVAILABLE_ joined to the LOCATION_DISABLED name
     * gives the switched-off label; any other tracker state with permission granted reads
     * Permitida.
     */
    private fun driverLocationState(locationGranted: Boolean, trackerState: String): String = when {
        !locationGranted -> "Permissão necessária"
        trackerState == "UNAVAILABLE_${EmergencyTrackerUnavailableReason.LOCATION_DISABLED.name}" ->
            "Serviço de localização desligado"
        else -> "Permitida"
    }

    private fun send(command: JourneyCommand) {
        // The result message of every command replaces the current message, including for the
        // simple journey actions above.
        viewModelScope.launch { showMessage(orchestrator.handle(command).message) }
    }

    /**
     * The ride's history is reloaded afterwards, since a closed ride is no longer observed.
     */
    private fun sendRide(command: (String) -> JourneyCommand) {
        // The id is read before launching, so the command and the history reload both target the
        // ride that was active when the action was called.
        val rideId = mutableUiState.value.ride.activeRideId ?: return
        viewModelScope.launch {
            showMessage(orchestrator.handle(command(rideId)).message)
            loadRideHistory(rideId)
        }
    }

    private fun sendEmergency(command: JourneyCommand) {
        // Set synchronously, so the confirmation closes and the action shows as running before the
        // orchestrator is called; only the in-progress flag is reset afterwards.
        updateSecurity { it.copy(emergencyConfirmationPending = false, emergencyActionInProgress = true) }
        viewModelScope.launch {
            val result = orchestrator.handle(command)
            mutableUiState.update {
                it.copy(message = result.message, security = it.security.copy(emergencyActionInProgress = false))
            }
        }
    }

    /**
     * Each helper replaces one part of the state through update and leaves the other sections as
     * they are.
     */
    private fun showMessage(message: String) = mutableUiState.update { it.copy(message = message) }

    private fun updateSecurity(change: (SecurityUiState) -> SecurityUiState) =
        mutableUiState.update { it.copy(security = change(it.security)) }

    private fun updateRide(change: (RideUiState) -> RideUiState) =
        mutableUiState.update { it.copy(ride = change(it.ride)) }
}

/**
 * Ride actions follow the journey state the state machine accepts for each of them.
 */
private fun RideUiState.withJourneyState(state: JourneyState): RideUiState = copy(
    canCreate = activeRideId == null && state == JourneyState.AVAILABLE,
    canConfirm = activeRideId != null && state == JourneyState.ANALYZING_RIDE,
    canStart = activeRideId != null && state == JourneyState.RIDE_CONFIRMED,
    canFinish = activeRideId != null && state == JourneyState.IN_TRIP,
    canCancel = activeRideId != null,
)

/**
 * Only the fine, coarse and background location ids count; every other id falls to else.
 */
private fun SecurityPermissionId.isLocationPermission(): Boolean = when (this) {
    SecurityPermissionId.ACCESS_FINE_LOCATION,
    SecurityPermissionId.ACCESS_COARSE_LOCATION,
    SecurityPermissionId.ACCESS_BACKGROUND_LOCATION -> true
    else -> false
}

/**
 * A null check or null status counts as not permitted.
 */
private fun SecurityPermissionCheck?.notificationState(): String =
    when (this?.status) {
        // NOT_REQUIRED is shown the same as GRANTED.
        SecurityPermissionStatus.GRANTED,
        SecurityPermissionStatus.NOT_REQUIRED -> "Permitidas"
        else -> "Permissão necessária"
    }

/**
 * Compares display names; any state other than OFF, EMERGENCY or ENDING counts as active.
 */
private val JourneyUiState.hasActiveJourneyForVoiceProtection: Boolean
    get() = stateName != JourneyState.OFF.displayName &&
        stateName != JourneyState.EMERGENCY.displayName &&
        stateName != JourneyState.ENDING.displayName

/**
 * 1234 cents gives "12.34"; the default locale picks the separator, so it may read "12,34".
 */
private fun Long.formatMoney(): String = String.format("%.2f", this / CENTS_IN_UNIT.toDouble())

/**
 * All three must hold: phrase configured, microphone granted, listening requested.
 */
private val SecurityUiState.shouldStartVoiceProtectionService: Boolean
    get() = securityPhraseConfigured &&
        microphonePermission == SecurityPermissionStatus.GRANTED.name &&
        voiceProtectionShouldListen

/**
 * Matched against the detector error's enum name; a Failed state with any other name turns the
 * voice protection label to unavailable.
 */
private val RECOVERABLE_RECOGNIZER_ERRORS = setOf(
    "CLIENT",
    "NO_MATCH",
    "SPEECH_TIMEOUT",
    "NETWORK",
    "RECOGNIZER_BUSY"
)

/**
 * Used in both directions: createRide multiplies units by 100, and formatMoney divides cents by
 * 100.
 */
private const val CENTS_IN_UNIT = 100

/**
 * Seconds; MILLIS_IN_SECOND converts to milliseconds, so 30 s is 30000 ms.
 */
private const val MAX_ACTIVE_LOCATION_AGE_SECONDS = 30L

/**
 * Used for the 30 s location age limit and for the whole-second labels, which divide with integer
 * truncation.
 */
private const val MILLIS_IN_SECOND = 1_000L

/**
 * Valid coordinate ranges in degrees, inclusive.
 */
private const val LATITUDE_MIN = -90.0

private const val LATITUDE_MAX = 90.0

private const val LONGITUDE_MIN = -180.0

private const val LONGITUDE_MAX = 180.0

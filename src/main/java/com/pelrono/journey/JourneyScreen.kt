/*
 * Renders the safety-tracked driver journey screen and connects it to the device. JourneyRoute
 * collects JourneyViewModel's uiState, owns the permission launchers and the system intents, and
 * gives JourneyScreen a JourneyActions bundle whose callbacks mostly forward to view-model
 * methods. JourneyScreen holds no state of its own except a diagnostic toggle. It picks one of
 * three main states from uiState flags, then shows the safety settings, and shows the technical
 * diagnostic only when toggled. Starting a journey is a chained flow: audio and location are
 * requested together, and if location is still missing a second location request runs before
 * startJourney is called.
 */
package com.pelrono.journey

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelrono.core.journey.JourneyState
import kotlinx.coroutines.delay

/**
 * Stateful entry point. It reads view-model state and builds every user action, so the composables
 * below never call the view model themselves.
 */
@Composable
fun JourneyRoute(viewModel: JourneyViewModel, modifier: Modifier = Modifier) {
    // collectAsState recomposes on each emission, so a uiState read inside a callback is the value
    // from the most recent composition, not a fresh read of the flow.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // These two flags carry intent across the asynchronous permission dialogs: they mark that a
    // result should lead to startJourney rather than only refresh status. They use plain remember,
    // so they reset if this composition is recreated.
    var startAfterLocationPermission by remember { mutableStateOf(false) }
    var startAfterRecordingPermission by remember { mutableStateOf(false) }
    // Granted or denied, the notification result only triggers a security refresh; the boolean
    // result is ignored.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        viewModel.refreshSecurity()
    }
    // Microphone-only request used by the settings area; it refreshes voice-protection state and
    // never starts a journey.
    val recordingPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        viewModel.refreshVoiceProtection()
    }
    // Shared by the settings location button and the second step of the start chain; only the
    // start chain sets startAfterLocationPermission first.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        viewModel.refreshSecurity()
        // Starts only when this request belongs to the start chain and at least one of fine or
        // coarse was granted, e.g. {fine=false, coarse=true} makes any return true, so the journey
        // starts.
        if (startAfterLocationPermission && result.values.any { it }) {
            viewModel.startJourney()
        }
        // Cleared on every result, so a later location request from settings cannot start a
        // journey.
        startAfterLocationPermission = false
    }
    // First step of the start chain, launched by onStart with audio and both location permissions
    // in one request.
    val recordingAndLocationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { recordingResult ->
        viewModel.refreshVoiceProtection()
        // Both refreshes run before the grant checks below, so the view model can update the
        // permission labels.
        viewModel.refreshSecurity()
        // Only the audio grant decides here; location, fine or coarse, is checked just below.
        val recordingAllowed = recordingResult[Manifest.permission.RECORD_AUDIO] == true
        // If audio was denied or the chain flag is unset, nothing starts and the flag is only
        // cleared below.
        if (startAfterRecordingPermission && recordingAllowed) {
            // Location is judged by the security label from the last composed state, compared with
            // the literal "disponível", not by the location entries in recordingResult.
            if (uiState.security.locationPermissionLabel == "disponível") {
                // Audio is granted and location is already available, so the journey starts
                // without a second dialog.
                viewModel.startJourney()
                // Keeps the location flag cleared so a later settings-driven location request
                // cannot start a second journey.
                startAfterLocationPermission = false
            } else {
                // Location is still missing: ask for it and start once it is granted.
                startAfterLocationPermission = true
                // This second launch happens inside the first launcher's callback; its own
                // callback runs later and reads startAfterLocationPermission to decide whether to
                // start.
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
        // Cleared whatever the outcome, so the flag covers only this one request.
        startAfterRecordingPermission = false
    }

    // A new JourneyActions is built on each recomposition. View-model members are passed as bound
    // references, while the permission, settings and share actions are lambdas that need the
    // launchers or the context held here.
    JourneyScreen(
        uiState = uiState,
        actions = JourneyActions(
            onStart = {
                startAfterRecordingPermission = true
                recordingAndLocationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            },
            onCompletePreparation = viewModel::completeInternalPreparation,
            onPause = viewModel::pauseJourney,
            onResume = viewModel::resumeJourney,
            onEnd = viewModel::endJourney,
            onRefreshSecurity = viewModel::refreshSecurity,
            onContactNameChanged = viewModel::updateContactName,
            onContactPhoneChanged = viewModel::updateContactPhone,
            onSaveContact = viewModel::saveEmergencyContact,
            onSecurityPhraseChanged = viewModel::updateSecurityPhrase,
            onSaveSecurityPhrase = viewModel::saveSecurityPhrase,
            onTestSecurityPhrase = viewModel::testSecurityPhrase,
            onRequestNotificationPermission = {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            },
            onRequestMicrophonePermission = {
                recordingPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            },
            onRequestLocationPermission = {
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            },
            onOpenNotificationSettings = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            },
            onOpenLocationSettings = {
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            },
            onShareEmergencyLink = {
                uiState.security.emergencyShareUrl?.let { url ->
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, "Estou em acompanhamento de segurança pela Workstation. Abra: $url"),
                            "Compartilhar acompanhamento",
                        ),
                    )
                }
            },
            onStartEmergencyConfirmation = viewModel::startEmergencyConfirmation,
            onCancelEmergencyConfirmation = viewModel::cancelEmergencyConfirmation,
            onConfirmEmergency = viewModel::confirmEmergency,
            onResolveEmergency = viewModel::resolveEmergency,
            onRideOriginChanged = viewModel::updateRideOrigin,
            onRideDestinationChanged = viewModel::updateRideDestination,
            onRideGrossValueChanged = viewModel::updateRideGrossValue,
            onRideNotesChanged = viewModel::updateRideNotes,
            onCreateRide = viewModel::createRide,
            onConfirmRide = viewModel::confirmRide,
            onStartRide = viewModel::startRide,
            onFinishRide = viewModel::finishRide,
            onCancelRide = viewModel::cancelRide,
        ),
        modifier = modifier,
    )
}

/**
 * Lays out the stateless screen from top to bottom: emergency feedback banner, main state, safety
 * settings, then the diagnostic toggle and its optional block.
 */
@Composable
fun JourneyScreen(
    uiState: JourneyUiState,
    actions: JourneyActions,
    modifier: Modifier = Modifier,
) {
    // UI-only toggle kept out of JourneyUiState, so the diagnostic block starts hidden whenever
    // this composition is recreated.
    var showDiagnostic by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.fillMaxSize(),
    ) {
        // One scrolling column; the sections emit their children straight into it, so most spacing
        // comes from spacedBy(12.dp) here.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Placed first so the banner shows at the top; it emits nothing while the id is zero
            // or negative.
            DiscreetEmergencyFeedback(uiState.emergencyFeedbackEventId)
            MainStateSection(uiState, actions)
            SafetySettingsSection(uiState, actions)
            OutlinedButton(
                onClick = { showDiagnostic = !showDiagnostic },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("technical_diagnostic_toggle"),
            ) {
                Text(if (showDiagnostic) "Ocultar diagnóstico" else "Diagnóstico técnico")
            }
            // The diagnostic content is composed only while toggled on, so its many rows are not
            // built while hidden.
            if (showDiagnostic) DiagnosticSection(uiState, actions)
        }
    }
}

/**
 * Shows exactly one of three main states, chosen by priority, followed by the optional status
 * message.
 */
@Composable
private fun MainStateSection(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    // Order matters. A resolvable emergency wins even if canStart is also true; otherwise canStart
    // shows the idle state, and every other case falls to the active journey state.
    when {
        uiState.canResolveEmergency -> EmergencyActiveState(uiState, actions)
        uiState.canStart -> NoJourneyState(uiState, actions)
        else -> ActiveJourneyState(uiState, actions)
    }
    // The message shows under whichever state was picked, except that the ended notice is hidden
    // once the idle state is back. For example, canStart true with a message equal to
    // JOURNEY_ENDED_MESSAGE makes takeUnless return null, so no text shows, while any other
    // message still appears.
    uiState.message
        ?.takeUnless { uiState.canStart && it == JOURNEY_ENDED_MESSAGE }
        ?.let { message -> Text(message, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Idle state with the app name, the start button and three status lines.
 */
@Composable
private fun NoJourneyState(uiState: JourneyUiState, actions: JourneyActions) {
    Text(uiState.appName, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    Text("Pronto para acompanhar sua próxima jornada.", style = MaterialTheme.typography.titleLarge)
    // enabled mirrors canStart, which MainStateSection already required to choose this branch.
    Button(
        onClick = actions.onStart,
        enabled = uiState.canStart,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("journey_start"),
    ) {
        Text("Iniciar jornada")
    }
    // The raw permission code is passed through toMicrophonePermissionText to get a readable
    // label.
    StatusLine("Microfone", uiState.security.microphonePermission.toMicrophonePermissionText())
    StatusLine("Localização", uiState.security.driverLocationState)
    StatusLine("Emergência", uiState.security.emergencySessionStatus)
}

// Each new positive event id vibrates once and shows a short-lived banner.
@Composable
private fun DiscreetEmergencyFeedback(eventId: Int) {
    // Non-positive ids mean no feedback. The early return also skips the remember and
    // LaunchedEffect below, so their state is dropped until a positive id arrives.
    if (eventId <= 0) return

    val context = LocalContext.current
    // Visibility is local and not in uiState, so the banner lasts only as long as this
    // composition.
    var visible by remember { mutableStateOf(false) }

    // Keyed on eventId: a new id cancels any running effect and starts a new one, so each distinct
    // id vibrates once. Recomposing with the same id does not re-run it. For example, going from
    // id 3 to 4 within the window cancels the pending hide and shows the banner for a fresh 1500
    // ms.
    LaunchedEffect(eventId) {
        context.vibrateBriefly()
        visible = true
        // Suspends for EMERGENCY_FEEDBACK_DURATION_MILLIS without blocking; leaving composition
        // cancels the coroutine along with its state.
        delay(EMERGENCY_FEEDBACK_DURATION_MILLIS)
        visible = false
    }

    if (visible) {
        Text(
            text = "Emergência acionada",
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.errorContainer)
                .padding(12.dp)
                .testTag("emergency_discreet_feedback"),
        )
    }
}

/**
 * Shown for any state that is neither idle nor a resolvable emergency. Each button takes its
 * enabled state from its own uiState flag, so the view model decides which transitions are
 * offered.
 */
@Composable
private fun ActiveJourneyState(uiState: JourneyUiState, actions: JourneyActions) {
    Text("Workstation", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(
        "Jornada ativa",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.testTag("journey_active_title"),
    )

    // The color comes from an exact string match on the label: only the literal "Proteção por voz
    // ativa" gets the primary color, and every other label, including unexpected ones, is drawn in
    // the error color.
    Text(
        text = uiState.security.voiceProtectionStatusLabel,
        style = MaterialTheme.typography.titleLarge,
        color = if (uiState.security.voiceProtectionStatusLabel == "Proteção por voz ativa") {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.error
        },
        modifier = Modifier.testTag("voice_protection_state"),
    )

    Text("Mantenha o app aberto ou em segundo plano durante a jornada.")

    // Calls onConfirmEmergency directly rather than the start or cancel confirmation actions. It
    // is disabled while an emergency action runs, and its label switches to a progress text
    // meanwhile.
    Button(
        onClick = actions.onConfirmEmergency,
        enabled = uiState.canStartEmergency && !uiState.security.emergencyActionInProgress,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("emergency_confirm"),
    ) {
        Text(if (uiState.security.emergencyActionInProgress) "Iniciando..." else "Iniciar emergência")
    }

    // Each of these four outlined buttons follows one flag from uiState, and none of them is
    // hidden when disabled.
    OutlinedButton(
        onClick = actions.onCompletePreparation,
        enabled = uiState.canCompleteInternalPreparation,
        modifier = Modifier.fillMaxWidth().testTag("journey_complete_preparation"),
    ) {
        Text("Concluir preparação")
    }

    OutlinedButton(
        onClick = actions.onPause,
        enabled = uiState.canPause,
        modifier = Modifier.fillMaxWidth().testTag("journey_pause"),
    ) {
        Text("Pausar jornada")
    }

    OutlinedButton(
        onClick = actions.onResume,
        enabled = uiState.canResume,
        modifier = Modifier.fillMaxWidth().testTag("journey_resume"),
    ) {
        Text("Retomar jornada")
    }

    // End is also locked while an emergency action runs, so a journey cannot be ended during that
    // transition.
    OutlinedButton(
        onClick = actions.onEnd,
        enabled = uiState.canEnd && !uiState.security.emergencyActionInProgress,
        modifier = Modifier.fillMaxWidth().testTag("journey_end"),
    ) {
        Text("Encerrar jornada")
    }
}

/**
 * Shown whenever canResolveEmergency is true. The location and sending labels come straight from
 * the security state.
 */
@Composable
private fun EmergencyActiveState(
    uiState: JourneyUiState,
    actions: JourneyActions
) {
    Text(
        text = "Emergência ativa",
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.testTag("emergency_active_title"),
        style = MaterialTheme.typography.headlineMedium
    )
    Text(text = "A localização está sendo registrada neste aparelho.")
    // Fixed text, not derived from state.
    StatusLine("Proteção", "Proteção local ativa")
    StatusLine("Localização", uiState.security.emergencyLocationLabel)
    StatusLine("Envio", uiState.security.emergencyContactSendLabel)
    // Enabled only when a share URL exists, which matches the null check inside
    // onShareEmergencyLink; for a null URL that action does nothing.
    OutlinedButton(
        onClick = actions.onShareEmergencyLink,
        enabled = uiState.security.emergencyShareUrl != null,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("emergency_share")
    ) {
        Text("Compartilhar localização")
    }
    // Resolve is blocked while an emergency action is running, and its label then shows a progress
    // text.
    Button(
        onClick = actions.onResolveEmergency,
        enabled = !uiState.security.emergencyActionInProgress,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .testTag("emergency_resolve")
    ) {
        Text(
            if (uiState.security.emergencyActionInProgress) {
                "Encerrando..."
            } else {
                "Encerrar emergência"
            }
        )
    }
}

/**
 * Label on the left and value on the right, pushed apart by SpaceBetween across the full width.
 */
@Composable
private fun StatusLine(
    label: String,
    value: String
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = label, fontWeight = FontWeight.SemiBold)
        Text(text = value)
    }
}

/**
 * Read-only dump of state for troubleshooting. The only controls are the manual ride editor, which
 * appears only when debugManualRideEnabled is true.
 */
@Composable
private fun DiagnosticSection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Diagnóstico técnico",
            modifier = Modifier.testTag("technical_diagnostic"),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        HeaderSection(uiState)
        StatusSection(uiState)
        DiagnosticRows(uiState)
        // The requirement list is shown here in the diagnostic block, separately from the settings
        // area.
        RequirementsSection(uiState.security.requirements)
        // Manual ride controls are reachable only through this diagnostic path.
        if (uiState.debugManualRideEnabled) {
            RideSection(uiState, actions)
        }
        HistorySection(uiState.history)
    }
}

@Composable
private fun HeaderSection(uiState: JourneyUiState) {
    Text(text = "Build: ${uiState.buildStage}", style = MaterialTheme.typography.bodyMedium)
    Text(text = uiState.securityNotice, style = MaterialTheme.typography.bodyMedium)
    // wasRecovered marks that the journey was restored from persisted state rather than started in
    // this session.
    if (uiState.wasRecovered) {
        Text(text = "Jornada recuperada do último estado persistido.")
    }
    uiState.diagnosticMessage?.let {
        Text(text = it)
    }
}

@Composable
private fun StatusSection(uiState: JourneyUiState) {
    Text("Estado atual: ${uiState.stateName}", style = MaterialTheme.typography.titleMedium)
    // A null journey id shows the fallback text; startedAt and updatedAt print through their
    // string form.
    Text("Jornada: ${uiState.activeJourneyId ?: "Nenhuma Jornada ativa"}")
    Text("Início: ${uiState.startedAt}")
    Text("Última atualização: ${uiState.updatedAt}")
}

@Composable
private fun DiagnosticRows(uiState: JourneyUiState) {
    // A null session id prints as a dash.
    Text("ID da sessão: ${uiState.security.diagnosticSessionId ?: "-"}")
    Text("Estado da fila: ${uiState.security.diagnosticSessionSyncStatus}")
    Text("Último erro HTTP: ${uiState.diagnostic.lastHttpError}")
    Text("Localizações pendentes: ${uiState.diagnostic.pendingLocations}")
    // ifBlank also treats whitespace-only values as not configured.
    Text("URL configurada: ${uiState.diagnostic.emergencyApiBaseUrl.ifBlank { "Não configurada" }}")
    Text("Foreground service: ${uiState.diagnostic.foregroundServiceStatus}")
    Text("Palavra configurada: ${if (uiState.security.securityPhraseConfigured) "sim" else "não"}")
    // Prints the raw permission code, unlike the translated label used elsewhere.
    Text("Permissão de microfone: ${uiState.security.microphonePermission}")
    Text("SpeechRecognizer: ${uiState.security.speechRecognizerAvailability}")
    Text("Gate: ${uiState.security.gateStatus}")
    Text("Monitor de voz: ${uiState.security.voiceProtectionDetectorState}")
    Text("Estado anterior da voz: ${uiState.security.lastVoiceDetectorState}")
    Text("Último erro do recognizer: ${uiState.security.lastRecognizerError}")
    Text("Reinícios da escuta: ${uiState.security.recognizerRestartCount}")
    Text("Último LISTENING: ${uiState.security.lastVoiceListeningAt}")
    Text("Tempo fora de LISTENING: ${uiState.security.voiceOutsideListeningDuration}")
    Text("Último motivo de reinício: ${uiState.security.lastVoiceRestartReason}")
    Text("Emergência local: ${if (uiState.security.emergencySessionActive) "ativa" else "inativa"}")
    Text("Localização: ${uiState.security.emergencyLocationLabel}")
    Text("Serviço de localização: ${uiState.security.diagnosticLocationServiceState}")
    Text("Estado remoto: ${uiState.security.emergencyContactSendLabel}")
    Text("Última localização: ${uiState.security.diagnosticLastLocation}")
    Text("Latitude: ${uiState.security.diagnosticLatitude}")
    Text("Longitude: ${uiState.security.diagnosticLongitude}")
    Text("Accuracy: ${uiState.security.diagnosticAccuracy}")
    Text("capturedAt: ${uiState.security.diagnosticCapturedAt}")
    Text("Timestamp da última localização: ${uiState.security.diagnosticLastLocationAt}")
    Text("Idade da última posição: ${uiState.security.diagnosticLastLocationAge}")
    Text("Provider: ${uiState.security.diagnosticLocationProvider}")
    Text("Posições locais: ${uiState.security.diagnosticLocalLocationCount}")
}

/**
 * Groups security counters, the refresh and permission buttons, and the contact, phrase, emergency
 * and requirement blocks in one column.
 */
@Composable
private fun SecuritySection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Segurança", style = MaterialTheme.typography.titleLarge)
        Text("Gate: ${uiState.security.gateStatus}")
        Text("Bloqueadores: ${uiState.security.blockingCount}")
        Text("Pendências: ${uiState.security.pendingCount}")
        Text("Notificações: ${uiState.security.notificationPermission}")
        // The two buttons share the row equally through weight(1f).
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = actions.onRefreshSecurity, modifier = Modifier.weight(1f)) {
                Text("Atualizar")
            }
            OutlinedButton(
                onClick = actions.onRequestNotificationPermission,
                modifier = Modifier.weight(1f),
                enabled = uiState.security.canRequestNotificationPermission,
            ) {
                Text("Permitir notificações")
            }
        }
        if (uiState.security.requiresNotificationSettings) {
            OutlinedButton(onClick = actions.onOpenNotificationSettings) {
                Text("Abrir configuração")
            }
        }
        OutlinedButton(
            onClick = actions.onRequestLocationPermission,
            modifier = Modifier.fillMaxWidth().testTag("location_permission_action"),
            enabled = uiState.security.canRequestLocationPermission,
        ) {
            Text("Compartilhar localização")
        }
        // The settings button here routes through onOpenNotificationSettings, which opens this
        // app's details page in system settings.
        if (uiState.security.requiresLocationSettings) {
            OutlinedButton(onClick = actions.onOpenNotificationSettings) {
                Text("Abrir configuração")
            }
        }
        ContactSection(uiState, actions)
        SecurityPhraseSection(uiState, actions)
        EmergencySessionSection(uiState)
        RequirementsSection(uiState.security.requirements)
    }
}

/**
 * The settings area shown under every main state. Each status line is followed by the controls
 * that change it.
 */
@Composable
private fun SafetySettingsSection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("safety_settings"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Configurações de segurança",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // The contact counts as configured when a primary contact name exists; the phone is not
        // checked.
        SafetyStatusLine(
            label = "Contato de emergência",
            value = if (uiState.security.primaryContactName != null) "Configurado" else "Não configurado",
        )
        ContactSection(uiState, actions)
        SafetyStatusLine(
            label = "Palavra de segurança",
            value = if (uiState.security.securityPhraseConfigured) "Configurada" else "Não configurada",
        )
        SecurityPhraseSection(uiState, actions)
        SafetyStatusLine(
            label = "Localização",
            value = uiState.security.driverLocationState,
        )
        // Shows at most one location button, chosen from the security flags.
        LocationPermissionActions(uiState, actions)
        SafetyStatusLine(
            label = "Notificações",
            value = uiState.security.notificationPermissionState,
        )
        NotificationPermissionActions(uiState, actions)
        // The emergency session summary is also shown here, under every main state.
        EmergencySessionSection(uiState)
    }
}

@Composable
private fun SafetyStatusLine(
    label: String,
    value: String,
) {
    StatusLine(label, value)
}

/**
 * Shows at most one button, by priority: a permission request when canRequestLocationPermission is
 * true, else the app details page when requiresLocationSettings is true, else system location
 * settings when the driver label says the service is off. If none apply, nothing is drawn.
 */
@Composable
private fun LocationPermissionActions(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    when {
        uiState.security.canRequestLocationPermission -> {
            OutlinedButton(
                onClick = actions.onRequestLocationPermission,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("location_permission_action")
            ) {
                Text("Dar permissão de localização")
            }
        }

        // Uses onOpenNotificationSettings, which opens this app's details settings page rather
        // than the location source settings.
        uiState.security.requiresLocationSettings -> {
            OutlinedButton(
                onClick = actions.onOpenNotificationSettings,
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Text("Abrir configurações do app")
            }
        }

        // Exact string match on the driver location label; any other wording shows no button.
        uiState.security.driverLocationState == "Serviço de localização desligado" -> {
            OutlinedButton(
                onClick = actions.onOpenLocationSettings,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("location_settings_action")
            ) {
                Text("Abrir configurações de localização")
            }
        }
    }
}

/**
 * Same pattern for notifications, with two branches; when neither flag is set, nothing is drawn.
 */
@Composable
private fun NotificationPermissionActions(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    when {
        uiState.security.canRequestNotificationPermission -> {
            OutlinedButton(
                onClick = actions.onRequestNotificationPermission,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("notification_permission_action")
            ) {
                Text("Dar permissão de notificação")
            }
        }

        uiState.security.requiresNotificationSettings -> {
            OutlinedButton(
                onClick = actions.onOpenNotificationSettings,
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Text("Abrir configurações")
            }
        }
    }
}

/**
 * Shows the saved contact, then two edit fields. The fields are controlled, so typed text appears
 * only after the view model updates contactNameInput or contactPhoneInput.
 */
@Composable
private fun ContactSection(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    Text("Contato de emergência", style = MaterialTheme.typography.titleMedium)
    Text("Principal: ${uiState.security.primaryContactName ?: "Não configurado"}")
    // The phone line is left out when no phone is stored.
    uiState.security.primaryContactPhone?.let {
        Text("Telefone: $it")
    }
    TextField(
        value = uiState.security.contactNameInput,
        onValueChange = actions.onContactNameChanged,
        label = { Text("Nome do contato") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
    TextField(
        value = uiState.security.contactPhoneInput,
        onValueChange = actions.onContactPhoneChanged,
        label = { Text("Telefone do contato") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
    // Save has no enabled condition here.
    Button(onClick = actions.onSaveContact) {
        Text("Salvar contato")
    }
}

/**
 * Groups the phrase status, its input, the action buttons, the test controls and an optional
 * settings shortcut.
 */
@Composable
private fun SecurityPhraseSection(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("security_phrase_settings"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Palavra de segurança", style = MaterialTheme.typography.titleMedium)
        // Shows the masked value, never the input text; null falls back to the not-configured
        // label.
        Text("Configuração: ${uiState.security.securityPhraseMasked ?: "Não configurada"}")
        Text(uiState.security.securityPhraseStatus, modifier = Modifier.testTag("security_phrase_status"))
        Text("Microfone: ${uiState.security.microphonePermission.toMicrophonePermissionText()}")

        // Controlled field: its value is securityPhraseInput from state, so keystrokes appear only
        // after onSecurityPhraseChanged updates that state.
        TextField(
            value = uiState.security.securityPhraseInput,
            onValueChange = actions.onSecurityPhraseChanged,
            label = { Text("Palavra de segurança") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("security_phrase_input"),
            singleLine = true,
        )

        SecurityPhraseActionButtons(uiState = uiState, actions = actions)
        SecurityPhraseTestSection(uiState = uiState, actions = actions)

        // The microphone settings shortcut also uses onOpenNotificationSettings, the app-details
        // intent.
        if (uiState.security.requiresMicrophoneSettings) {
            OutlinedButton(onClick = actions.onOpenNotificationSettings) {
                Text("Abrir configurações do app")
            }
        }
    }
}

@Composable
private fun SecurityPhraseActionButtons(uiState: JourneyUiState, actions: JourneyActions) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
       // Both children are RowScope extensions, so they can use weight(1f) to split this Row
       // evenly.
       SecurityPhraseSaveButton(uiState, actions)
SecurityPhraseMicrophoneButton(uiState, actions)
    }
}

@Composable
private fun RowScope.SecurityPhraseSaveButton(uiState: JourneyUiState, actions: JourneyActions) {
    // Disabled while a phrase action is in progress, so a second save cannot be sent during the
    // first.
    Button(
        onClick = actions.onSaveSecurityPhrase,
        modifier = Modifier
            .weight(1f)
            .testTag("security_phrase_save"),
        enabled = !uiState.security.securityPhraseActionInProgress,
    ) {
        Text("Salvar")
    }
}

@Composable
private fun RowScope.SecurityPhraseMicrophoneButton(uiState: JourneyUiState, actions: JourneyActions) {
    // Enabled only when canRequestMicrophonePermission is true; it launches the audio-only
    // permission request.
    OutlinedButton(
        onClick = actions.onRequestMicrophonePermission,
        modifier = Modifier
            .weight(1f)
            .testTag("microphone_permission_action"),
        enabled = uiState.security.canRequestMicrophonePermission,
    ) {
        Text("Ativar microfone")
    }
}

@Composable
private fun SecurityPhraseTestSection(uiState: JourneyUiState, actions: JourneyActions) {
    // Testing needs a saved phrase and no test already running. For example, configured true and
    // in progress false enables the button; failing either check disables it.
    val canTestSecurityPhrase = uiState.security.securityPhraseConfigured &&
        !uiState.security.securityPhraseTestInProgress
    OutlinedButton(
        onClick = actions.onTestSecurityPhrase,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("security_phrase_test"),
        enabled = canTestSecurityPhrase,
    ) {
        Text(if (uiState.security.securityPhraseTestInProgress) "Testando..." else "Testar palavra")
    }
    // The test status line is always shown, even before any test.
    Text(
        text = uiState.security.securityPhraseTestStatus,
        modifier = Modifier.testTag("security_phrase_test_status"),
    )
}

/**
 * Summary of the local emergency session, shown in the settings area.
 */
@Composable
private fun EmergencySessionSection(uiState: JourneyUiState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("emergency_session_status"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Sessão de emergência", style = MaterialTheme.typography.titleMedium)
        Text(
            text = if (uiState.security.emergencySessionActive) {
                "Proteção ativa"
            } else {
                "Nenhuma sessão de emergência ativa"
            },
        )
        Text(uiState.security.emergencySessionStatus)
        // Extra note shown only when some emergency location data still waits for sync.
        if (uiState.security.emergencyLocationPendingSync) {
            Text("Alguns dados aguardam conexão.")
        }
    }
}

/**
 * Each requirement row prints its name and status, its severity and reason, the recommended
 * action, and the check time. An empty list shows a placeholder.
 */
@Composable
private fun RequirementsSection(requirements: List<SecurityRequirementRow>) {
    Text("Requisitos", style = MaterialTheme.typography.titleMedium)
    if (requirements.isEmpty()) {
        Text("Nenhuma avaliação registrada.")
    } else {
        requirements.forEach { row ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text("${row.name}: ${row.status}", fontWeight = FontWeight.SemiBold)
                Text("${row.severity} | ${row.reason}")
                Text(row.recommendedAction)
                Text("Verificado: ${row.checkedAt}")
            }
        }
    }
}

/**
 * Manual ride editor. All inputs are controlled by ride state in the view model, and the action
 * buttons and history follow.
 */
@Composable
private fun RideSection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Operação", style = MaterialTheme.typography.titleLarge)
        Text("Corrida: ${uiState.ride.activeRideId ?: "Nenhuma corrida ativa"}")
        Text("Status: ${uiState.ride.status}")
        // Ride details appear only when a ride id exists; the inputs below are always shown.
        if (uiState.ride.activeRideId != null) {
            Text("Origem: ${uiState.ride.origin}")
            Text("Destino: ${uiState.ride.destination}")
            Text("Valor bruto: ${uiState.ride.grossValue}")
            Text("Início da corrida: ${uiState.ride.startedAt}")
            Text("Fim da corrida: ${uiState.ride.finishedAt}")
        }
        // rideInputTag gives each field full width, a test tag and an accessibility description.
        TextField(
            value = uiState.ride.originInput,
            onValueChange = actions.onRideOriginChanged,
            modifier = Modifier.rideInputTag("ride_origin", "Origem da corrida"),
            label = { Text("Origem") },
            singleLine = true)
        TextField(
            value = uiState.ride.destinationInput,
            onValueChange = actions.onRideDestinationChanged,
            modifier = Modifier.rideInputTag("ride_destination", "Destino da corrida"),
            label = { Text("Destino") },
            singleLine = true
        )
        TextField(
            value = uiState.ride.grossValueInput,
            onValueChange = actions.onRideGrossValueChanged,
            modifier = Modifier.rideInputTag("ride_fare", "Valor bruto da corrida"),
            label = { Text("Valor bruto") },
            singleLine = true)
        // Unlike the other three fields, notes is not singleLine, so it can wrap to several lines.
        TextField(
            value = uiState.ride.notesInput,
            onValueChange = actions.onRideNotesChanged,
            modifier = Modifier.rideInputTag("ride_notes", "Observações da corrida"),
            label = { Text("Observações") })
        RideActionButtons(uiState, actions)
        RideHistorySection(uiState.ride.history)
    }
}

/**
 * Two rows of evenly weighted buttons. Create uses the local canCreateRide check, while the others
 * read flags from the ride state.
 */
@Composable
private fun RideActionButtons(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = actions.onCreateRide,
            modifier = Modifier.weight(1f).testTag("ride_create"),
            enabled = uiState.canCreateRide,
        ) { Text("Criar corrida") }
        OutlinedButton(
            onClick = actions.onConfirmRide,
            modifier = Modifier.weight(1f).testTag("ride_confirm"),
            enabled = uiState.ride.canConfirm,
        ) { Text("Confirmar") }
        OutlinedButton(
            onClick = actions.onStartRide,
            modifier = Modifier.weight(1f).testTag("ride_start"),
            enabled = uiState.ride.canStart,
        ) { Text("Iniciar") }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = actions.onFinishRide,
            modifier = Modifier.weight(1f).testTag("ride_finish"),
            enabled = uiState.ride.canFinish,
        ) { Text("Finalizar") }
        OutlinedButton(
            onClick = actions.onCancelRide,
            modifier = Modifier.weight(1f).testTag("ride_cancel"),
            enabled = uiState.ride.canCancel,
        ) { Text("Cancelar") }
    }
}

// Full-width input with a test tag and an accessibility description.
private fun Modifier.rideInputTag(
    tag: String,
    description: String,
): Modifier = this
    .fillMaxWidth()
    .testTag(tag)
    .semantics {
        contentDescription = description
    }

/**
 * Create is allowed only when manual rides are enabled, the journey state name equals the display
 * name of JourneyState.AVAILABLE, and no ride is active. The check compares display strings, so it
 * holds only when stateName is filled from displayName.
 */
private val JourneyUiState.canCreateRide: Boolean
    get() = debugManualRideEnabled &&
        stateName == JourneyState.AVAILABLE.displayName &&
        ride.activeRideId == null

/**
 * Lists ride events as time and type, the status change and its result, and an optional detail
 * line; an empty list shows a placeholder.
 */
@Composable
private fun RideHistorySection(history: List<RideEventRow>) {
    Text("Histórico da corrida", style = MaterialTheme.typography.titleMedium)
    if (history.isEmpty()) {
        Text("Sem eventos de corrida.")
    } else {
        history.forEach { row ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("${row.time} - ${row.type}", fontWeight = FontWeight.SemiBold)
                Text("${row.previousStatus} -> ${row.newStatus} | ${row.result}")
                // Blank details, including whitespace-only ones, are skipped.
                if (row.detail.isNotBlank()) {
                    Text(row.detail)
                }
            }
        }
    }
}

/**
 * Journey events rendered through EventRow, with a placeholder when the list is empty.
 */
@Composable
private fun HistorySection(history: List<JourneyEventRow>) {
    Text(text = "Histórico", style = MaterialTheme.typography.titleLarge)
    if (history.isEmpty()) Text("Sem eventos registrados para exibição.")
    else history.forEach { EventRow(it) }
}

@Composable
private fun EventRow(event: JourneyEventRow) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
    ) {
        Text(
            text = "${event.time} - ${event.type}",
            fontWeight = FontWeight.SemiBold
        )

        Text("${event.previousState} -> ${event.newState} | ${event.result}")

        // Detail lines are shown only when not blank.
        if (event.detail.isNotBlank()) {
            Text(event.detail)
        }
    }
}

/**
 * Preview with the default state and one no-op lambda per positional JourneyActions parameter. A
 * bare {} fits both the no-argument and the single-String callbacks, because a single parameter
 * can stay implicit.
 */
@Preview(showBackground = true)
@Composable
private fun JourneyScreenPreview() {
    MaterialTheme {
        JourneyScreen(uiState = JourneyUiState(), actions = JourneyActions({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}))
    }
}

/**
 * Maps the raw permission code to a user label, e.g. "DENIED" becomes "permissão necessária". Any
 * code not listed falls to the unavailable label.
 */
private fun String.toMicrophonePermissionText(): String = when (this) {
    "GRANTED" -> "disponível"
    "PERMANENTLY_DENIED" -> "bloqueado nas configurações"
    "DENIED" -> "permissão necessária"
    else -> "indisponível"
}

/**
 * Chooses the vibrator by API level: from Android 12 (S) through VibratorManager's default
 * vibrator, and before that from the Vibrator service directly.
 */
private fun android.content.Context.vibrateBriefly() {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        getSystemService(VibratorManager::class.java).defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        getSystemService(Vibrator::class.java)
    }

    // From API 26 a one-shot VibrationEffect at default amplitude is used; older versions use the
    // deprecated millisecond overload. Both vibrate for EMERGENCY_VIBRATION_MILLIS.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(EMERGENCY_VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(EMERGENCY_VIBRATION_MILLIS)
    }
}

/**
 * True only when the check result equals PERMISSION_GRANTED.
 */
private fun android.content.Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Banner visible time, 1500 ms, counted from the moment the effect starts.
 */
private const val EMERGENCY_FEEDBACK_DURATION_MILLIS = 1_500L
/**
 * Length of the single vibration pulse, in milliseconds.
 */
private const val EMERGENCY_VIBRATION_MILLIS = 180L
/**
 * Compared with uiState.message to hide the ended notice on the idle screen; the notice is hidden
 * only when the text matches exactly.
 */
private const val JOURNEY_ENDED_MESSAGE = "Jornada encerrada."

package com.pelrono.journey

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Owns the permission launchers and the flags that link them; JourneyScreen below only forwards
 * actions.
 */
@Composable
fun JourneyRoute(viewModel: JourneyViewModel, modifier: Modifier = Modifier) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Plain remember, so neither flag survives activity recreation; a permission result that
    // arrives after recreation only refreshes state and never starts a journey.
    var startAfterLocationPermission by remember { mutableStateOf(false) }
    var startAfterRecordingPermission by remember { mutableStateOf(false) }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Refreshes on every result, granted or denied, so the screen reflects the current
        // permission state.
        viewModel.refreshSecurity()
    }
    val recordingPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Only voice protection is refreshed here; the journey is not started from this path.
        viewModel.refreshVoiceProtection()
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        viewModel.refreshSecurity()
        // Any single grant is enough, so coarse location alone still starts the journey.
        if (startAfterLocationPermission && result.values.any { it }) {
            viewModel.startJourney()
        }
        // Reset whether or not access was granted, so a later request from
        // onRequestLocationPermission only refreshes state.
        startAfterLocationPermission = false
    }
    val recordingAndLocationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { recordingResult ->
        viewModel.refreshVoiceProtection()
        viewModel.refreshSecurity()
        // The map holds every permission requested by onStartJourney, so this is true only when
        // audio and both location permissions were all granted.
        val recordingAllowed = recordingResult.values.all { it }
        if (startAfterRecordingPermission && recordingAllowed) {
            // Reads uiState from the latest composition, not anything produced by the refresh
            // calls just above.
            if (uiState.location.hasForegroundPermission) {
                viewModel.startJourney()
                // Clears any flag left from an earlier location request, so a later manual
                // location grant cannot start a second journey.
                startAfterLocationPermission = false
            } else {
                // Location is still missing: ask for it and start once it is granted.
                startAfterLocationPermission = true
                // Launched from inside a result callback, so the location dialog follows the audio
                // dialog as a second step.
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
        // Reset on every result, granted or denied, so the next start must set it again.
        startAfterRecordingPermission = false
    }

    // Starting never calls startJourney directly; it requests audio and location in one dialog and
    // starts in the result callback.
    JourneyScreen(
        uiState = uiState,
        actions = JourneyActions(
            onStartJourney = {
                startAfterRecordingPermission = true
                recordingAndLocationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            },
            onCompleteInternalPreparation = viewModel::completeInternalPreparation,
            onPauseJourney = viewModel::pauseJourney,
            onResumeJourney = viewModel::resumeJourney,
            onEndJourney = viewModel::endJourney,
            onRefreshSecurity = viewModel::refreshSecurity,
            onUpdateContactName = viewModel::updateContactName,
            onUpdateContactPhone = viewModel::updateContactPhone,
            onSaveEmergencyContact = viewModel::saveEmergencyContact,
            onUpdateSecurityPhrase = viewModel::updateSecurityPhrase,
            onSaveSecurityPhrase = viewModel::saveSecurityPhrase,
            onTestSecurityPhrase = viewModel::testSecurityPhrase,
            onRequestNotificationPermission = {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            },
            onRequestVoicePermission = {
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
            onOpenAppSettings = {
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
            onShareLiveLocation = {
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
            onUpdateRideOrigin = viewModel::updateRideOrigin,
            onUpdateRideDestination = viewModel::updateRideDestination,
            onUpdateRideGrossValue = viewModel::updateRideGrossValue,
            onUpdateRideNotes = viewModel::updateRideNotes,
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
 * Stateless. All state arrives in uiState and every event goes out through actions, so it can be
 * driven without a view model.
 */
@Composable
internal fun JourneyScreen(
    uiState: JourneyUiState,
    actions: JourneyActions,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The whole screen is one lazy item whose content is chosen by status; only one card is
        // shown at a time.
        item {
            when (uiState.status) {
                JourneyStatus.Idle -> StartCard(
                    cancelReason = uiState.recentCancelledJourneyReason,
                    onStartJourney = actions.onStartJourney,
                )
                JourneyStatus.Preparing -> PreparingCard(
                    status = uiState.preparationStatus,
                    fullBodyStatus = uiState.fullBodyStatus,
                    onCompleteInternalPreparation = actions.onCompleteInternalPreparation,
                )
                JourneyStatus.Active -> ActiveJourney(
                    uiState = uiState,
                    onPauseJourney = actions.onPauseJourney,
                    onResumeJourney = actions.onResumeJourney,
                    onEndJourney = actions.onEndJourney,
                    onRefreshSecurity = actions.onRefreshSecurity,
                    onUpdateContactName = actions.onUpdateContactName,
                    onUpdateContactPhone = actions.onUpdateContactPhone,
                    onSaveEmergencyContact = actions.onSaveEmergencyContact,
                    onUpdateSecurityPhrase = actions.onUpdateSecurityPhrase,
                    onSaveSecurityPhrase = actions.onSaveSecurityPhrase,
                    onTestSecurityPhrase = actions.onTestSecurityPhrase,
                    onRequestNotificationPermission = actions.onRequestNotificationPermission,
                    onRequestVoicePermission = actions.onRequestVoicePermission,
                    onRequestLocationPermission = actions.onRequestLocationPermission,
                    onOpenAppSettings = actions.onOpenAppSettings,
                    onOpenLocationSettings = actions.onOpenLocationSettings,
                    onShareLiveLocation = actions.onShareLiveLocation,
                    onStartEmergencyConfirmation = actions.onStartEmergencyConfirmation,
                    onCancelEmergencyConfirmation = actions.onCancelEmergencyConfirmation,
                    onConfirmEmergency = actions.onConfirmEmergency,
                    onResolveEmergency = actions.onResolveEmergency,
                    onUpdateRideOrigin = actions.onUpdateRideOrigin,
                    onUpdateRideDestination = actions.onUpdateRideDestination,
                    onUpdateRideGrossValue = actions.onUpdateRideGrossValue,
                    onUpdateRideNotes = actions.onUpdateRideNotes,
                    onCreateRide = actions.onCreateRide,
                    onConfirmRide = actions.onConfirmRide,
                    onStartRide = actions.onStartRide,
                    onFinishRide = actions.onFinishRide,
                    onCancelRide = actions.onCancelRide,
                )
                JourneyStatus.Paused -> PausedCard(
                    onResumeJourney = actions.onResumeJourney,
                    onEndJourney = actions.onEndJourney,
                )
                // Restarting from the ended card reuses onStartJourney, so it goes through the
                // same permission requests as the first start.
                JourneyStatus.Ended -> EndedCard(uiState, actions.onStartJourney)
            }
        }
    }
}

private const val EMERGENCY_FEEDBACK_DURATION_MILLIS = 1_500L
private const val EMERGENCY_VIBRATION_MILLIS = 180L
private const val JOURNEY_ENDED_MESSAGE = "Jornada encerrada."

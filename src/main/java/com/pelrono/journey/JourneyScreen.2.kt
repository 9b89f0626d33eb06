package com.pelrono.journey

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun JourneyRoute(
    viewModel: JourneyViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    var startAfterLocationPermission by remember { mutableStateOf(false) }
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        viewModel.refreshSecurity()
        // Any single grant of fine or coarse location is enough to start, and the flag must be set
        // or a grant from the settings action would start a journey too.
        if (startAfterLocationPermission && result.values.any { it }) {
            viewModel.startJourney()
        }
        // Cleared after every result so a later location request made through
        // openLocationPermission, which leaves the flag false, never starts a journey.
        startAfterLocationPermission = false
    }
    var startAfterRecordingPermission by remember { mutableStateOf(false) }
    // Once recording is granted, continue with location before starting the journey.
    val recordingLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (startAfterRecordingPermission && result[Manifest.permission.RECORD_AUDIO] == true) {
            // Location already granted means the second dialog is skipped.
            if (uiState.security.locationPermissionLabel == "disponível") {
                viewModel.startJourney()
            } else {
                startAfterLocationPermission = true
                locationLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
        }
        // Cleared even when recording was denied, so a denial leaves no pending start.
        startAfterRecordingPermission = false
    }
    // Asks for the missing permissions in turn and starts the journey once they are in place.
    val onStartJourney: () -> Unit = {
        if (!context.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            startAfterRecordingPermission = true
            // Camera is asked for alongside recording, but only the recording grant decides
            // whether the flow continues.
            recordingLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
        } else if (uiState.security.locationPermissionLabel == "disponível") {
            viewModel.startJourney()
        } else if (uiState.security.canRequestLocationPermission) {
            startAfterLocationPermission = true
            locationLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        } else {
            // Location can no longer be requested from a dialog, so no journey starts here; the
            // user has to use the settings actions instead.
            viewModel.refreshSecurity()
        }
    }
    JourneyScreen(
        uiState = uiState,
        actions = JourneyActions(
            startJourney = onStartJourney,
            endJourney = viewModel::endJourney,
            triggerEmergency = viewModel::triggerEmergency,
            resolveEmergency = viewModel::resolveEmergency,
            cancelFalseAlarm = viewModel::cancelFalseAlarm,
            refreshSecurity = viewModel::refreshSecurity,
            refreshDiagnostics = viewModel::refreshDiagnostics,
            openSecuritySettings = viewModel::openSecuritySettings,
            openAppSettings = viewModel::openAppSettings,
            openCallPermission = viewModel::openCallPermission,
            openLocationPermission = {
                locationLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            },
        ),
        modifier = modifier,
    )
}

@Composable
fun JourneyScreen(
    uiState: JourneyUiState,
    actions: JourneyActions,
    modifier: Modifier = Modifier,
) {
    // Plain remember, so the diagnostic panel closes again when the activity is recreated.
    var showDiagnostic by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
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
            if (showDiagnostic) DiagnosticSection(uiState, actions)
        }
    }
}

@Composable
private fun MainStateSection(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    when {
        // Order matters: an active emergency wins over both idle and active journey states.
        uiState.canResolveEmergency -> EmergencyActiveState(uiState, actions)
        uiState.canStart -> NoJourneyState(uiState, actions)
        else -> ActiveJourneyState(uiState, actions)
    }
    // The end-of-journey confirmation is hidden once the idle screen is back, because the idle
    // state already shows that nothing is running.
    uiState.message
        ?.takeUnless { uiState.canStart && it == "Jornada encerrada." }
        ?.let { message -> Text(message, style = MaterialTheme.typography.bodyMedium) }
}

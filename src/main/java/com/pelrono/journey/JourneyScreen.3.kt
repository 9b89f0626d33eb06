package com.pelrono.journey

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
private fun NoJourneyState(uiState: JourneyUiState, actions: JourneyActions) {
    Text(uiState.appName, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    Text("Pronto para acompanhar sua próxima jornada.", style = MaterialTheme.typography.titleLarge)
    Button(
        onClick = actions.onStart,
        enabled = uiState.canStart,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("journey_start"),
    ) {
        Text("Iniciar jornada")
    }
    // Only the microphone permission is converted to text; the other two values are shown as they
    // are.
    StatusLine("Microfone", toMicrophonePermissionText(uiState.security.microphonePermission))
    StatusLine("Localização", uiState.security.driverLocationState)
    StatusLine("Emergência", uiState.security.emergencySessionStatus)
}

// Each new positive event id vibrates once and shows a short-lived banner.
@Composable
private fun DiscreetEmergencyFeedback(eventId: Int) {
    // Zero or negative ids mean no event; returning first skips the remembered state and the
    // effect entirely.
    if (eventId <= 0) return

    val context = LocalContext.current
    var visible by remember { mutableStateOf(false) }

    // Keyed on eventId, so recomposition with the same id never vibrates again, and a new id
    // cancels any pending delay and restarts the 1.5 s banner.
    LaunchedEffect(eventId) {
        vibrateBriefly(context)
        visible = true
        delay(1_500)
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

@Composable
private fun ActiveJourneyState(uiState: JourneyUiState, actions: JourneyActions) {
    Text("Workstation", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(
        "Jornada ativa",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.testTag("journey_active_title"),
    )

    // The color depends on an exact match with this label text; any other label, even a slightly
    // different wording, is shown in the error color.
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

    // Disabled while an emergency action is in progress, so repeated taps cannot start it twice.
    Button(
        onClick = actions.onConfirmEmergency,
        enabled = uiState.canStartEmergency && !uiState.security.emergencyActionInProgress,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag("emergency_confirm"),
    ) {
        Text(if (uiState.security.emergencyActionInProgress) "Iniciando..." else "Iniciar emergência")
    }

    // Also disabled during an emergency action, so the journey cannot be ended while one is
    // starting.
    OutlinedButton(
        onClick = actions.onEnd,
        enabled = uiState.canEnd && !uiState.security.emergencyActionInProgress,
        modifier = Modifier.fillMaxWidth().testTag("journey_end"),
    ) {
        Text("Encerrar jornada")
    }
}

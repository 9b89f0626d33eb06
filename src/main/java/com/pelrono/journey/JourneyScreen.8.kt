package com.pelrono.journey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun SecurityPhraseActionButtons(uiState: JourneyUiState, actions: JourneyActions) {
    // Both buttons take weight 1f, so they split the row width equally, with 8dp between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
       SecurityPhraseSaveButton(uiState, actions)
SecurityPhraseMicrophoneButton(uiState, actions)
    }
}

@Composable
private fun RowScope.SecurityPhraseSaveButton(uiState: JourneyUiState, actions: JourneyActions) {
    // Disabled while any phrase action is running, so repeated taps cannot start a second save.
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
    // Testing needs a saved phrase, and a test already running disables the button, so two tests
    // never overlap.
    val canTestSecurityPhrase = uiState.security.securityPhraseConfigured &&
        !uiState.security.securityPhraseTestInProgress
    OutlinedButton(
        onClick = actions.onTestSecurityPhrase,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("security_phrase_test"),
        enabled = canTestSecurityPhrase,
    ) {
        // The label changes while a test runs, and the button is disabled at the same time.
        Text(if (uiState.security.securityPhraseTestInProgress) "Testando..." else "Testar palavra")
    }
    Text(
        text = uiState.security.securityPhraseTestStatus,
        modifier = Modifier.testTag("security_phrase_test_status"),
    )
}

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
        // This note appears only while location data is waiting to sync, and never replaces the
        // status line above it.
        if (uiState.security.emergencyLocationPendingSync) {
            Text("Alguns dados aguardam conexão.")
        }
    }
}

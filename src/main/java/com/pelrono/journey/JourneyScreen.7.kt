package com.pelrono.journey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun SafetyStatusLine(
    label: String,
    value: String,
) {
    StatusLine(label, value)
}

@Composable
private fun LocationPermissionActions(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    // Branches are checked in order and only the first match renders, so at most one location
    // button shows; if none match, nothing renders.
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

        // Reached only when the permission can no longer be requested in-app, so the user is sent
        // to settings instead.
        uiState.security.requiresLocationSettings -> {
            OutlinedButton(
                onClick = actions.onOpenNotificationSettings,
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Text("Abrir configurações do app")
            }
        }

        // This matches the exact display text of driverLocationState, so rewording that text
        // elsewhere hides this button.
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

@Composable
private fun NotificationPermissionActions(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    // As with location, the in-app request wins over the settings link, and at most one button
    // renders.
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

@Composable
private fun ContactSection(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    Text("Contato de emergência", style = MaterialTheme.typography.titleMedium)
    // A null contact name shows a placeholder rather than an empty label.
    Text("Principal: ${uiState.security.primaryContactName ?: "Não configurado"}")
    // The phone line is left out entirely when no phone is stored.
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
    Button(onClick = actions.onSaveContact) {
        Text("Salvar contato")
    }
}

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
        // Only the masked form is shown here; null means no phrase has been set yet.
        Text("Configuração: ${uiState.security.securityPhraseMasked ?: "Não configurada"}")
        Text(uiState.security.securityPhraseStatus, modifier = Modifier.testTag("security_phrase_status"))
        Text("Microfone: ${uiState.security.microphonePermission.toMicrophonePermissionText()}")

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

        // The microphone settings link appears only when this flag is set, and it reuses the
        // app-settings action used by the location and notification sections.
        if (uiState.security.requiresMicrophoneSettings) {
            OutlinedButton(onClick = actions.onOpenNotificationSettings) {
                Text("Abrir configurações do app")
            }
        }
    }
}

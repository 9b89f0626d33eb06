package com.pelrono.journey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows the security gate summary and the permission actions, followed by the contact, phrase,
 * emergency-session and requirements sections.
 */
@Composable
private fun SecuritySection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Segurança", style = MaterialTheme.typography.titleLarge)
        Text("Gate: ${uiState.security.gateStatus}")
        Text("Bloqueadores: ${uiState.security.blockingCount}")
        Text("Pendências: ${uiState.security.pendingCount}")
        Text("Notificações: ${uiState.security.notificationPermission}")
        // Both buttons use weight(1f), so they split the row width equally whatever their label
        // lengths.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = actions.onRefreshSecurity, modifier = Modifier.weight(1f)) {
                Text("Atualizar")
            }
            // Stays visible but disabled when a request is not allowed, so the layout does not
            // shift.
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
        // UI tests find this button by the "location_permission_action" tag, so renaming it breaks
        // those lookups.
        OutlinedButton(
            onClick = actions.onRequestLocationPermission,
            modifier = Modifier.fillMaxWidth().testTag("location_permission_action"),
            enabled = uiState.security.canRequestLocationPermission,
        ) {
            Text("Compartilhar localização")
        }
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
 * Each status line sits directly above the section or actions that change that value.
 */
@Composable
private fun SafetySettingsSection(uiState: JourneyUiState, actions: JourneyActions) {
    // UI tests locate this block by the "safety_settings" tag.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("safety_settings"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Configurações de segurança",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // Any non-null primaryContactName counts as configured; the name's content is not checked.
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
        LocationPermissionActions(uiState, actions)
        SafetyStatusLine(
            label = "Notificações",
            value = uiState.security.notificationPermissionState,
        )
        NotificationPermissionActions(uiState, actions)
        EmergencySessionSection(uiState)
    }
}

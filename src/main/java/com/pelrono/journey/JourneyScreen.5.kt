package com.pelrono.journey

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The timestamps are printed through string templates as they are, with no formatting here.
 */
@Composable
private fun StatusSection(uiState: JourneyUiState) {
    Text("Estado atual: ${uiState.stateName}", style = MaterialTheme.typography.titleMedium)
    // A null journey id means no journey is active, and the row shows that text instead of "null".
    Text("Jornada: ${uiState.activeJourneyId ?: "Nenhuma Jornada ativa"}")
    Text("Início: ${uiState.startedAt}")
    Text("Última atualização: ${uiState.updatedAt}")
}

/**
 * These rows are emitted without their own container, so the caller's layout decides how they are
 * arranged.
 */
@Composable
private fun DiagnosticRows(uiState: JourneyUiState) {
    // A null session id shows as "-" so the row never reads "null".
    Text("ID da sessão: ${uiState.security.diagnosticSessionId ?: "-"}")
    Text("Estado da fila: ${uiState.security.diagnosticSessionSyncStatus}")
    Text("Último erro HTTP: ${uiState.diagnostic.lastHttpError}")
    Text("Localizações pendentes: ${uiState.diagnostic.pendingLocations}")
    // ifBlank treats an empty or whitespace-only URL as unset, so the row reads "Não configurada"
    // instead of showing nothing after the colon.
    Text("URL configurada: ${uiState.diagnostic.emergencyApiBaseUrl.ifBlank { "Não configurada" }}")
    Text("Foreground service: ${uiState.diagnostic.foregroundServiceStatus}")
    // The boolean is shown as "sim"/"não" to match the Portuguese labels.
    Text("Palavra configurada: ${if (uiState.security.securityPhraseConfigured) "sim" else "não"}")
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

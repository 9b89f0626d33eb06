package com.pelrono.journey

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The checks run in order, so a type containing both "risk" and "journey" is labelled as a risk
 * alert. Matching is case-sensitive, and unmatched types show as the raw string.
 */
val JourneyEventRow.ridgeLabel: String
    get() = when {
        type.contains("risk") -> "Alerta desta viagem"
        type.contains("journey") -> "Ciclo de jornada"
        type.contains("contract") -> "Contrato próprio"
        else -> type
    }

/**
 * The time is rendered in UTC, not the device zone. take(5) keeps "HH:mm" whether or not toString
 * adds seconds.
 */
val JourneyEventRow.timeLabel: String
    get() = Instant.fromEpochMilliseconds(createdAtEpochMillis)
        .toLocalDateTime(TimeZone.UTC)
        .time
        .toString()
        .take(5)

/**
 * Emits its children with no layout of its own, so the caller's container decides how they are
 * arranged.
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
    StatusLine("Proteção", "Proteção local ativa")
    StatusLine("Localização", uiState.security.emergencyLocationLabel)
    StatusLine("Envio", uiState.security.emergencyContactSendLabel)
    // Sharing stays disabled until a share URL exists.
    OutlinedButton(
        onClick = actions.onShareEmergencyLink,
        enabled = uiState.security.emergencyShareUrl != null,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("emergency_share")
    ) {
        Text("Compartilhar localização")
    }
    // Disabled while a resolve or other emergency action is running, so repeated taps cannot send
    // it twice.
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

@Composable
private fun DiagnosticSection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Diagnóstico técnico",
            modifier = Modifier.testTag("technical_diagnostic"),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        // These sections emit their Texts directly into this Column, so the 12 dp spacing applies
        // between every line.
        HeaderSection(uiState)
        StatusSection(uiState)
        DiagnosticRows(uiState)
        RequirementsSection(uiState.security.requirements)
        // The manual ride controls are shown only when the debug flag is on.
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
    if (uiState.wasRecovered) {
        Text(text = "Jornada recuperada do último estado persistido.")
    }
    uiState.diagnosticMessage?.let {
        Text(text = it)
    }
}

@Composable
private fun StatusSection(uiState: JourneyUiState) {
    Text(text = uiState.mainMessage, fontWeight = FontWeight.Bold)
    Text(text = uiState.secondaryMessage)
    uiState.recoveryHint?.let { hint ->
        Text(text = hint)
    }
}

@Composable
private fun DiagnosticRows(uiState: JourneyUiState) {
    Text(text = "Jornada: ${uiState.vehicleKind.label}")
    uiState.activeTripId?.let { Text(text = "Viagem: $it") }
    Text(text = "Permissão: ${if (uiState.permissionGranted) "concedida" else "pendente"}")
    Text(text = "GPS: ${if (uiState.locationServicesAvailable) "disponível" else "indisponível"}")
    Text(text = "Coleta: ${if (uiState.usingAndroidSignals) "FusedLocationProvider + SensorManager ativos" else "aguardando prontidão"}")
    Text(text = "Prioridade GPS: ${uiState.locationPriority}")
    Text(text = "Velocidade: ${formatSpeed(uiState.currentSpeedKmh)}")
    Text(text = "Precisão GPS: ${formatAccuracy(uiState.gpsAccuracyMeters)}")
    Text(text = "Idade da leitura: ${formatAge(uiState.gpsLastFixAgeMillis)}")
    Text(text = "Direção: ${formatHeading(uiState.headingDegrees)}")
    Text(text = "Estado de leitura: ${uiState.gpsQualityLabel}")
    Text(text = "Continuidade: ${uiState.trackingContinuityLabel}")
    Text(text = "Movimento: ${if (uiState.movementDetected) "detectado" else "não detectado"}")
    Text(text = "Sinais do aparelho: ${uiState.detectedSignalsLabel}")
    Text(text = "Eventos da jornada: ${uiState.rideRiskCount}")
    Text(text = "Riscos registrados: ${uiState.riskCount}")
}

@Composable
private fun RequirementsSection(requirements: List<SecurityRequirementRow>) {
    Text(text = "Requisitos técnicos", fontWeight = FontWeight.SemiBold)
    // Every status other than "ok" gets the bullet, but only "required" adds the pending suffix.
    requirements.forEach { requirement ->
        val symbol = when (requirement.status) {
            "ok" -> "✓"
            "required" -> "•"
            else -> "•"
        }
        val suffix = if (requirement.status == "required") " — pendente" else ""
        Text(text = "$symbol ${requirement.label}$suffix")
    }
}

@Composable
private fun RideSection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Viagem manual de diagnóstico (debug)")
        // Start and stop are driven by the same flag, so exactly one of the two buttons is enabled
        // at any time.
        Button(
            onClick = actions.onMotorcycleRide,
            enabled = !uiState.hasActiveJourney,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
        ) {
            Text("Iniciar jornada de diagnóstico")
        }
        Button(
            onClick = actions.onStopRide,
            enabled = uiState.hasActiveJourney,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
        ) {
            Text("Encerrar jornada de diagnóstico")
        }
    }
}

@Composable
private fun HistorySection(history: List<JourneyEventRow>) {
    Text(text = "Linha do tempo local", fontWeight = FontWeight.SemiBold)
    if (history.isEmpty()) {
        Text("Nenhum evento local nesta sessão de diagnóstico.")
    } else {
        history.forEach { event ->
            Text(text = "${event.timeLabel} • ${event.ridgeLabel}")
            Text(text = event.title)
            // A blank but non-null message is still appended before the fallback text. The
            // technical detail always starts on its own line.
            Text(text = buildString {
                event.message?.let { append(it) }
                if (event.message.isNullOrBlank()) append("Evento registrado.")
                if (!event.technicalDetail.isNullOrBlank()) {
                    append("\nDetalhe técnico: ")
                    append(event.technicalDetail)
                }
            })
        }
    }
}

private fun formatSpeed(speedKmh: Double?): String = speedKmh?.let { "${it.roundToInt()} km/h" } ?: "aguardando GPS"

private fun formatAccuracy(accuracyMeters: Float?): String = accuracyMeters?.let { "±${it.roundToInt()} m" } ?: "aguardando GPS"

/**
 * Integer division truncates rather than rounds: 59_999 ms shows "59 s atrás" and 119_999 ms shows
 * "1 min atrás". Any value under 1_000, including a negative one, shows "agora".
 */
private fun formatAge(ageMillis: Long?): String = when {
    ageMillis == null -> "aguardando GPS"
    ageMillis < 1_000L -> "agora"
    ageMillis < 60_000L -> "${(ageMillis / 1_000L).toInt()} s atrás"
    else -> "${(ageMillis / 60_000L).toInt()} min atrás"
}

private fun formatHeading(headingDegrees: Float?): String = headingDegrees?.let {
    // Adding 360 before the second modulo folds negative headings into 0..<360, since Kotlin's %
    // keeps the dividend's sign. For example, -90 gives -90, then 270, which is "oeste". Rounding
    // happens after this, so 359.6 becomes 360 and falls into the else branch as "norte".
    val normalized = ((it % 360) + 360) % 360
    // 315..359 and 0..44 fall through to "norte", so each named direction covers a 90-degree band.
    val cardinal = when (normalized.roundToInt()) {
        in 45..134 -> "leste"
        in 135..224 -> "sul"
        in 225..314 -> "oeste"
        else -> "norte"
    }
    "${normalized.roundToInt()}° ($cardinal)"
} ?: "aguardando GPS"

package com.pelrono.journey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Emits its children straight into the caller's layout with no container of its own, so the
 * heading and rows stack only if the caller provides a Column or similar.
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

@Composable
private fun RideSection(uiState: JourneyUiState, actions: JourneyActions) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Operação", style = MaterialTheme.typography.titleLarge)
        Text("Corrida: ${uiState.ride.activeRideId ?: "Nenhuma corrida ativa"}")
        Text("Status: ${uiState.ride.status}")
        // Ride details appear only while a ride is active; the input fields, buttons and history
        // below always render.
        if (uiState.ride.activeRideId != null) {
            Text("Origem: ${uiState.ride.origin}")
            Text("Destino: ${uiState.ride.destination}")
            Text("Valor bruto: ${uiState.ride.grossValue}")
            Text("Início da corrida: ${uiState.ride.startedAt}")
            Text("Fim da corrida: ${uiState.ride.finishedAt}")
        }
        // The field is controlled: it shows only what uiState holds, so typed text appears only
        // once the action updates the state.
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
        // Unlike the other inputs, notes are not single-line and may wrap over several lines.
        TextField(
            value = uiState.ride.notesInput,
            onValueChange = actions.onRideNotesChanged,
            modifier = Modifier.rideInputTag("ride_notes", "Observações da corrida"),
            label = { Text("Observações") })
        RideActionButtons(uiState, actions)
        RideHistorySection(uiState.ride.history)
    }
}

package com.pelrono.journey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrono.core.journey.JourneyState

/**
 * Buttons are always shown. Each one is only enabled or disabled from uiState, so the layout does
 * not shift as the ride changes.
 */
@Composable
private fun RideActionButtons(
    uiState: JourneyUiState,
    actions: JourneyActions,
) {
    // weight(1f) gives the three buttons in this row equal widths.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The test tags are how UI tests find these buttons, so renaming one breaks those lookups.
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

    // weight(1f) gives the two buttons in this row equal halves.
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
 * Creation needs the debug flag on, the state matched by its display name rather than by the enum
 * value, and no ride already active. If any of these fails, the button stays disabled.
 */
private val JourneyUiState.canCreateRide: Boolean
    get() = debugManualRideEnabled &&
        stateName == JourneyState.AVAILABLE.displayName &&
        ride.activeRideId == null

@Composable
private fun RideHistorySection(history: List<RideEventRow>) {
    Text("Histórico da corrida", style = MaterialTheme.typography.titleMedium)
    // An empty history shows a placeholder instead of an empty section.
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
                // A blank detail adds no line, so rows without detail stay two lines tall.
                if (row.detail.isNotBlank()) {
                    Text(row.detail)
                }
            }
        }
    }
}

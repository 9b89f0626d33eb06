/*
 * Collects emergency session status updates and merges each one into the security part of the view
 * model's UI state, leaving the other fields unchanged.
 */
package com.pelrono.journey

import com.pelrono.security.EmergencySessionUiStatus
import kotlinx.coroutines.flow.FlowCollector

internal class EmergencySessionUiStatusCollector(
    private val viewModel: JourneyViewModel
) : FlowCollector<EmergencySessionUiStatus> {
    override suspend fun emit(status: EmergencySessionUiStatus) {
        viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(
            security = viewModel.mergeEmergencySession(viewModel.mutableUiState.value.security, status)
        )
    }
}

/*
 * Collects journey status updates and replaces the view model's whole UI state with one rebuilt
 * from each status.
 */
package com.pelrono.journey

import com.pelrono.core.journey.JourneyStatus
import kotlinx.coroutines.flow.FlowCollector

internal class JourneyStatusCollector(
    private val viewModel: JourneyViewModel
) : FlowCollector<JourneyStatus> {
    override suspend fun emit(status: JourneyStatus) {
        // The current message is carried over, and the current state is passed in as the previous
        // state.
        viewModel.mutableUiState.value = viewModel.toUiState(
            status = status,
            formatter = viewModel.formatter,
            message = viewModel.mutableUiState.value.message,
            previousState = viewModel.mutableUiState.value
        )
    }
}

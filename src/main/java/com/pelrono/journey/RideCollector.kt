/*
 * Collects ride updates into the view model's UI state, falling back to an empty ride state built
 * from the current state when the ride is null.
 */
package com.pelrono.journey

import com.pelrono.core.ride.Ride
import kotlinx.coroutines.flow.FlowCollector

internal class RideCollector(
    private val viewModel: JourneyViewModel
) : FlowCollector<Ride?> {
    override suspend fun emit(ride: Ride?) {
        viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(
            ride = ride?.let { viewModel.toRideUiState(it, viewModel.formatter) }
                ?: viewModel.emptyRideUiState(viewModel.mutableUiState.value)
        )
        // History loads only for a non-null ride, and only after its state has been set.
        ride?.let { viewModel.loadRideHistory(it.id) }
    }
}

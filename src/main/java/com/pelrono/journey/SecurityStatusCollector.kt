/*
 * Collects security status updates and replaces the security part of the UI state with one
 * converted from each status, without reading the existing security state.
 */
package com.pelrono.journey

import com.pelrono.security.SecurityStatus
import kotlinx.coroutines.flow.FlowCollector

internal class SecurityStatusCollector(
    private val viewModel: JourneyViewModel
) : FlowCollector<SecurityStatus> {
    override suspend fun emit(status: SecurityStatus) {
        viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(
            security = viewModel.toSecurityUiState(status, viewModel.formatter)
        )
    }
}

/*
 * Collects security phrase protection status updates and merges each one into the security part of
 * the view model's UI state, keeping the other fields.
 */
package com.pelrono.journey

import com.pelrono.security.SecurityPhraseProtectionStatus
import kotlinx.coroutines.flow.FlowCollector

internal class SecurityPhraseProtectionStatusCollector(
    private val viewModel: JourneyViewModel
) : FlowCollector<SecurityPhraseProtectionStatus> {
    override suspend fun emit(status: SecurityPhraseProtectionStatus) {
        viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(
            security = viewModel.mergeSecurityPhrase(viewModel.mutableUiState.value.security, status)
        )
    }
}

/*
 * Bundles the journey's display data into one immutable value: texts, the journey state and
 * timestamps, permitted actions as boolean flags, event history, and nested security, diagnostic
 * and ride states.
 */
package com.pelrono.journey

import com.pelrono.BuildConfig
import com.pelrono.core.journey.JourneyState

/**
 * Defaults describe having no active journey: state OFF, a null journey id, placeholder timestamp
 * texts, and canStart as the only true action flag; debugManualRideEnabled follows
 * BuildConfig.DEBUG.
 */
data class JourneyUiState(
    val appName: String = "Workstation",
    val buildStage: String = "Build interna de desenvolvimento",
    val securityNotice: String = "Segurança real ainda não implementada.",
    val stateName: String = JourneyState.OFF.displayName,
    val activeJourneyId: String? = null,
    val startedAt: String = "Sem Jornada ativa",
    val updatedAt: String = "Sem atualização",
    val wasRecovered: Boolean = false,
    val diagnosticMessage: String? = null,
    val message: String? = null,
    val canStart: Boolean = true,
    val canCompleteInternalPreparation: Boolean = false,
    val canPause: Boolean = false,
    val canResume: Boolean = false,
    val canEnd: Boolean = false,
    val canStartEmergency: Boolean = false,
    val canResolveEmergency: Boolean = false,
    val history: List<JourneyEventRow> = emptyList(),
    val security: SecurityUiState = SecurityUiState(),
    val diagnostic: DiagnosticUiState = DiagnosticUiState(),
    val ride: RideUiState = RideUiState(),
    val debugManualRideEnabled: Boolean = BuildConfig.DEBUG,
    val emergencyFeedbackEventId: Int = 0,
)

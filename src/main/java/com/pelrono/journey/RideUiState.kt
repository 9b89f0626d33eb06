/*
 * Holds one immutable screen snapshot: shown ride fields, separate input text, per-action enable
 * flags and event history rows.
 */
package com.pelrono.journey

/**
 * Defaults mean no active ride: null id, every action flag false, dash placeholders for both
 * times.
 */
data class RideUiState(
    val activeRideId: String? = null,
    val status: String = "Nenhuma corrida ativa",
    val origin: String = "",
    val destination: String = "",
    val grossValue: String = "",
    val startedAt: String = "-",
    val finishedAt: String = "-",
    val notes: String = "",
    val originInput: String = "",
    val destinationInput: String = "",
    val grossValueInput: String = "",
    val notesInput: String = "",
    val canCreate: Boolean = false,
    val canConfirm: Boolean = false,
    val canStart: Boolean = false,
    val canFinish: Boolean = false,
    val canCancel: Boolean = false,
    val history: List<RideEventRow> = emptyList()
)

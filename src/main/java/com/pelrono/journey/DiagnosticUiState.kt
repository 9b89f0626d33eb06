/*
 * Holds diagnostic text for display; each field defaults to fixed text, except the empty base URL.
 */
package com.pelrono.journey

data class DiagnosticUiState(
    val emergencyApiBaseUrl: String = "",
    val foregroundServiceStatus: String = "Controlado pelo Android",
    val lastHttpError: String = "Consultar Logcat/WorkManager",
    val pendingLocations: String = "Disponível via fila local Room",
)

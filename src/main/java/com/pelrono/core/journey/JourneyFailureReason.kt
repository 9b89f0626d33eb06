/*
 * Causes of a Failure result, each with Portuguese display text.
 */
package com.pelrono.core.journey

enum class JourneyFailureReason(val message: String) {
    TECHNICAL_FAILURE("Falha técnica ao processar o comando."),
    INCONSISTENT_PERSISTED_DATA("Dados persistidos inconsistentes."),
}

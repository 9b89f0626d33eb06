/*
 * Causes used by Rejected results and by the rejectionReason of events, each with Portuguese text
 * in message.
 */
package com.pelrono.core.journey

enum class JourneyRejectionReason(val message: String) {
    ACTIVE_JOURNEY_ALREADY_EXISTS("Já existe uma Jornada ativa."),
    NO_ACTIVE_JOURNEY("Não existe Jornada ativa."),
    INVALID_TRANSITION("Transição inválida para o estado atual."),
    ACTIVE_RIDE_ALREADY_EXISTS("Já existe uma corrida ativa."),
    NO_ACTIVE_RIDE("Não existe corrida ativa."),
    RIDE_NOT_FOUND("Corrida não encontrada."),
    INVALID_RIDE_DATA("Dados da corrida inválidos."),
    /**
     * The last three entries concern security readiness rather than journey or ride state.
     */
    INTERNAL_SECURITY_READINESS_NOT_GRANTED("Liberação simulada interna da Segurança não autorizada."),
    SECURITY_GATE_NOT_READY("Gate de Segurança não está pronto."),
    RELEASABLE_BUILD_REQUIRES_REAL_SECURITY("Build liberável exige Segurança real completa."),
}

/*
 * States a journey can be in, each with a Portuguese displayName used for showing the state.
 */
package com.pelrono.core.journey

enum class JourneyState(val displayName: String) {
    OFF("Desligada"),
    PREPARING("Preparação"),
    AVAILABLE("Disponível"),
    ANALYZING_RIDE("Analisando Corrida"),
    RIDE_CONFIRMED("Corrida Confirmada"),
    IN_TRIP("Em Viagem"),
    POST_TRIP("Pós-Corrida"),
    PAUSED("Pausa"),
    EMERGENCY("Emergência"),
    ENDING("Encerramento"),
}

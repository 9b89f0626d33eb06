/*
 * Closed set of commands that drive a journey and its rides; being sealed, a when over it can be
 * checked for exhaustiveness. Objects carry no data, while ride commands name a ride by its string
 * id.
 */
package com.pelrono.core.journey

sealed interface JourneyCommand {
    data object StartJourney : JourneyCommand
    data object RequestJourneyEnd : JourneyCommand
    /**
     * Gross value is held as whole cents in a Long; distance and duration are optional and default
     * to null.
     */
    data class CreateRide(
        val origin: String,
        val destination: String,
        val grossValueCents: Long,
        val distanceKm: Double? = null,
        val durationMinutes: Int? = null,
        val notes: String = "",
    ) : JourneyCommand

    data class StartRide(val rideId: String) : JourneyCommand

    data class FinishRide(
        val rideId: String,
        val notes: String = "",
    ) : JourneyCommand

    data class CancelRide(
        val rideId: String,
        val reason: String = "",
    ) : JourneyCommand

    data class ConfirmRide(val rideId: String) : JourneyCommand

    data object CompletePreparation : JourneyCommand
    data object PauseJourney : JourneyCommand
    data object ResumeJourney : JourneyCommand
    data object CompleteJourneyEnd : JourneyCommand
    data object RecoverJourney : JourneyCommand
    data object TriggerEmergency : JourneyCommand
    data object ResolveEmergency : JourneyCommand
}

package com.pelrono.journey

import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyFailureReason
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.journey.JourneyStatus
import kotlinx.coroutines.flow.MutableStateFlow

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val runtime: JourneyRuntime,
) {
    private val mutableStatus: MutableStateFlow<JourneyStatus> = MutableStateFlow(JourneyStatus.initial)

    // Recupera uma Jornada local existente sem criar sessão nova nem repetir históricos visíveis.
    private suspend fun recoverJourney(): JourneyCommandResult {
        val journey = repository.loadActiveJourney()
        // With no active session the event has no journey id and is returned to the caller without
        // being recorded.
        if (journey == null) {
            mutableStatus.value = JourneyStatus.initial
            val event = event(
                journeyId = null,
                type = JourneyEventType.JOURNEY_RECOVERED,
                previousState = null,
                newState = JourneyState.OFF,
                result = JourneyEventResult.SUCCESS,
                note = "Nenhuma Jornada ativa encontrada.",
            )
            return JourneyCommandResult.Success(
                message = "Nenhuma Jornada ativa para recuperar.",
                activeJourney = null,
                event = event,
            )
        }

        // Runs before the ended/OFF check, so a session already shown as recovered returns success
        // without recording a second event or rebuilding the status.
        recoveryAlreadyPublished(journey)?.let { return it }
        // An active session that is ended or in OFF counts as inconsistent data; the status is
        // reset to initial but keeps the failure message.
        if (journey.isEnded || journey.state == JourneyState.OFF) {
            val failureReason = JourneyFailureReason.INCONSISTENT_PERSISTED_DATA
            val event = event(
                journeyId = journey.id,
                type = JourneyEventType.JOURNEY_RECOVERY_FAILED,
                previousState = journey.state,
                newState = JourneyState.OFF,
                result = JourneyEventResult.FAILURE,
                note = failureReason.message,
            )
            repository.recordEvent(event)
            mutableStatus.value = JourneyStatus.initial.copy(lastErrorMessage = failureReason.message)
            return JourneyCommandResult.Failure(failureReason.message, failureReason, event)
        }

        val event = event(
            journeyId = journey.id,
            type = JourneyEventType.JOURNEY_RECOVERED,
            previousState = journey.state,
            newState = journey.state,
            result = JourneyEventResult.SUCCESS,
            note = "Jornada recuperada no último estado persistido.",
        )
        repository.recordEvent(event)
        updateStatus(journey = journey, wasRecovered = true)
        return JourneyCommandResult.Success(message = "Jornada recuperada.", activeJourney = journey, event = event)
    }

    // Evita publicar de novo uma recuperação que já está refletida no estado observável.
    private fun recoveryAlreadyPublished(journey: JourneySession): JourneyCommandResult.Success? {
        val current = mutableStatus.value
        // Any mismatch in flag, id or state returns null and the caller goes on to a full recovery
        // that records a new event.
        if (!current.wasRecovered || current.activeJourney?.id != journey.id || current.currentState != journey.state) {
            return null
        }
        val event = event(
            journeyId = journey.id,
            type = JourneyEventType.JOURNEY_RECOVERED,
            previousState = journey.state,
            newState = journey.state,
            result = JourneyEventResult.SUCCESS,
            note = "Jornada já recuperada no estado observável.",
        )
        return JourneyCommandResult.Success(
            message = "Jornada já recuperada.",
            activeJourney = journey,
            event = event,
        )
    }

    private suspend fun reject(
        journeyId: String?,
        currentState: JourneyState?,
        reason: JourneyRejectionReason,
    ): JourneyCommandResult {
        val event = event(
            journeyId = journeyId,
            type = JourneyEventType.COMMAND_REJECTED,
            previousState = currentState,
            newState = currentState,
            result = JourneyEventResult.REJECTED,
            rejectionReason = reason,
            note = reason.message,
        )
        repository.recordEvent(event)
        // Reloads the session and keeps the current wasRecovered flag so a rejection does not
        // clear the recovery marker; any previous error message is cleared.
        updateStatus(repository.loadActiveJourney(), mutableStatus.value.wasRecovered)
        return JourneyCommandResult.Rejected(reason.message, reason, event)
    }

    /**
     * Carries no event, so nothing is recorded for this failure.
     */
    private fun failureResult(message: String): JourneyCommandResult.Failure =
        JourneyCommandResult.Failure(message, JourneyFailureReason.TECHNICAL_FAILURE, null)

    private suspend fun updateStatus(
        journey: JourneySession?,
        wasRecovered: Boolean,
    ) {
        // The history is empty when there is no session; otherwise it is whatever the repository
        // lists for that id.
        val history = journey?.let { repository.listEvents(it.id) }.orEmpty()
        mutableStatus.value = JourneyStatus(
            activeJourney = journey,
            currentState = journey?.state ?: JourneyState.OFF,
            recentEvents = history,
            wasRecovered = wasRecovered,
            lastErrorMessage = null,
        )
    }

    /**
     * Every call takes a new id and timestamp from the runtime, even for events that are never
     * recorded.
     */
    private fun event(
        journeyId: String?,
        type: JourneyEventType,
        previousState: JourneyState?,
        newState: JourneyState?,
        result: JourneyEventResult,
        rejectionReason: JourneyRejectionReason? = null,
        note: String? = null,
    ): JourneyEvent = JourneyEvent(
        id = runtime.idGenerator.nextId(),
        at = runtime.clock.now(),
        journeyId = journeyId,
        type = type,
        previousState = previousState,
        newState = newState,
        result = result,
        rejectionReason = rejectionReason,
        note = note,
    )

    /**
     * The value must be positive (0 cents fails); distance and duration may be null or zero but
     * not negative.
     */
    private fun JourneyCommand.CreateRide.hasValidRideData(): Boolean =
        origin.isNotBlank() &&
            destination.isNotBlank() &&
            grossValueCents > 0L &&
            distanceKm.let { it == null || it >= 0.0 } &&
            durationMinutes.let { it == null || it >= 0 }
}

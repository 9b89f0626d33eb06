package com.pelrono.journey

import com.pelrono.core.build.BuildStage
import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val stateMachine: JourneyStateMachine,
    private val policy: JourneyPolicy,
    private val runtime: JourneyRuntime
) {

    private suspend fun startJourney(): JourneyCommandResult {
        // Only one active journey may exist. The rejection carries the existing journey's id and
        // state rather than OFF.
        repository.loadActiveJourney()?.let { existing ->
            return reject(
                journeyId = existing.id,
                currentState = existing.state,
                reason = JourneyRejectionReason.ACTIVE_JOURNEY_ALREADY_EXISTS
            )
        }

        // A new journey always starts from OFF. If START is not allowed, nothing has been created
        // yet, so the rejection has no journey id.
        val transitionResult = stateMachine.transition(JourneyState.OFF, JourneyTransition.START)
        if (transitionResult !is JourneyTransitionResult.Allowed) {
            return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.INVALID_TRANSITION
            )
        }

        // One timestamp is shared, so created, updated and last-heartbeat times are equal at
        // start.
        val now = runtime.clock.now()
        val journey = JourneySession(
            id = runtime.idGenerator.nextId(),
            state = transitionResult.newState,
            createdAtMillis = now,
            updatedAtMillis = now,
            lastHeartbeatAtMillis = now,
            internalVersionId = null,
            internalOnly = policy.buildInfo.stage == BuildStage.INTERNAL_DEVELOPMENT
        )
        // The event records OFF as the prior state, since no journey existed before this call.
        val event = event(
            journeyId = journey.id,
            type = JourneyEventType.JOURNEY_STARTED,
            state = JourneyState.OFF,
            newState = journey.state,
            result = JourneyEventResult.SUCCESS,
            message = "Jornada interna criada em preparação."
        )

        // The status update runs only after the journey and its start event are handed to the
        // repository.
        repository.createJourney(journey, event)
        updateStatus(journey = journey, wasRecovered = false)
        return JourneyCommandResult.Success(
            message = "Jornada iniciada em preparação.",
            journey = journey,
            event = event
        )
    }

    private suspend fun completePreparation(): JourneyCommandResult {
        // With no active journey there is no id to report, so the rejection uses OFF as the
        // current state.
        val activeJourney = repository.loadActiveJourney()
            ?: return reject(null, JourneyState.OFF, JourneyRejectionReason.NO_ACTIVE_JOURNEY)
        val readiness = policy.securityReadinessProvider.currentReadiness()

        return when {
            !readiness.allowsInternalPreparationRelease -> reject(
                journeyId = activeJourney.id,
                currentState = activeJourney.state,
                reason = JourneyRejectionReason.SECURITY_GATE_NOT_READY
            )

            else -> {
                // Releasable builds are turned away even when readiness allows internal release.
                // This runs after the readiness gate, so a not-ready gate is reported first.
                if (policy.buildInfo.isReleasable) {
                    return reject(
                        journeyId = activeJourney.id,
                        currentState = activeJourney.state,
                        reason = JourneyRejectionReason.RELEASABLE_BUILD_REQUIRES_REAL_SECURITY
                    )
                }

                transitionActiveJourney(
                    transition = JourneyTransition.COMPLETE_PREPARATION,
                    eventType = JourneyEventType.JOURNEY_BECAME_AVAILABLE,
                    successMessage = "Preparação liberada pelo gate de Segurança.",
                    note = readiness.message
                )
            }
        }
    }

}

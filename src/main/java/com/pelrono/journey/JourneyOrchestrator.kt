/*
 * Runs a driver's journey lifecycle and its rides as a series of commands, each turned into a
 * success, rejection or failure result. Every handler loads the active journey from the repository
 * and asks the state machine whether the transition is allowed. It then builds a copied session
 * and an event, persists them together, and republishes a JourneyStatus with the journey's full
 * event history. Rejections are recorded as events too and refresh the status, while thrown errors
 * become technical failures with no recorded event. Ride commands also write through the optional
 * ride repository, which stores the ride, its event and the new journey state in one call.
 * initialize runs recovery so the published status starts from what was persisted.
 */
package com.pelrono.journey

import com.pelrono.core.build.BuildStage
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
import com.pelrono.core.ride.Ride
import com.pelrono.core.ride.RideEvent
import com.pelrono.core.ride.RideEventResult
import com.pelrono.core.ride.RideEventType
import com.pelrono.core.ride.RideRepository
import com.pelrono.core.ride.RideStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The class keeps no journey data of its own besides the published status. The repositories hold
 * the data, and each handler reloads the active journey instead of caching it. When rideRepository
 * is null, every ride command is rejected with RIDE_NOT_FOUND, and ride states count as not
 * resumable after an emergency.
 */
class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val rideRepository: RideRepository? = null,
    private val stateMachine: JourneyStateMachine,
    private val policy: JourneyPolicy,
    private val runtime: JourneyRuntime
) {
    /**
     * Guards the whole load, check, persist and publish sequence of a command, so two concurrent
     * commands can't both read the same active journey and each write a transition from it. Mutex
     * is not reentrant, so a handler must not call handle again.
     */
    private val commandMutex = Mutex()
    /**
     * Holds JourneyStatus.Initial until a command updates it, so collectors see that value before
     * initialize() finishes.
     */
    private val mutableStatus = MutableStateFlow(JourneyStatus.Initial)

    /**
     * Read-only view for observers. Only this class writes mutableStatus, and each write replaces
     * the whole JourneyStatus.
     */
    val status: StateFlow<JourneyStatus> = mutableStatus.asStateFlow()

    /**
     * Goes through handle, so it waits for any running command, and its outcome is published in
     * status like any other command's.
     */
    suspend fun initialize(): JourneyCommandResult {
        return handle(JourneyCommand.RecoverJourney)
    }

    // Runs one command at a time on the runtime dispatcher; any thrown error becomes a failure result.
    suspend fun handle(command: JourneyCommand): JourneyCommandResult {
        // The switch to runtime.dispatcher happens before the lock is taken, so repository and
        // clock calls run there while the caller suspends until the result is ready.
        return withContext(runtime.dispatcher) {
            commandMutex.withLock {
                try {
                    when (command) {
                        JourneyCommand.StartJourney -> startJourney()
                        JourneyCommand.CompletePreparation -> completePreparation()
                        JourneyCommand.PauseJourney -> transitionActiveJourney(
                            JourneyTransition.PAUSE,
                            JourneyEventType.JOURNEY_PAUSED,
                            "Jornada pausada."
                        )
                        JourneyCommand.ResumeJourney -> transitionActiveJourney(
                            JourneyTransition.RESUME,
                            JourneyEventType.JOURNEY_RESUMED,
                            "Jornada retomada."
                        )
                        JourneyCommand.RequestJourneyEnd -> transitionActiveJourney(
                            JourneyTransition.REQUEST_END,
                            JourneyEventType.JOURNEY_END_REQUESTED,
                            "Encerramento solicitado."
                        )
                        JourneyCommand.CompleteJourneyEnd -> completeJourneyEnd()
                        JourneyCommand.RecoverJourney -> recoverJourney()
                        // The trigger passes an explicit note. Its event is what
                        // resolveEmergencyReturnState searches for later, matching
                        // EMERGENCY_TRIGGERED with a SUCCESS result and newState EMERGENCY.
                        JourneyCommand.TriggerEmergency -> transitionActiveJourney(
                            JourneyTransition.TRIGGER_EMERGENCY,
                            JourneyEventType.EMERGENCY_TRIGGERED,
                            "Emergência acionada.",
                            "Emergência acionada explicitamente pelo motorista."
                        )
                        JourneyCommand.ResolveEmergency -> resolveEmergency()
                        is JourneyCommand.CreateRide -> createRide(command)
                        is JourneyCommand.ConfirmRide -> confirmRide(command.rideId)
                        is JourneyCommand.StartRide -> startRide(command.rideId)
                        is JourneyCommand.FinishRide -> finishRide(
                            command.rideId,
                            command.notes
                        )
                        is JourneyCommand.CancelRide -> cancelRide(
                            command.rideId,
                            command.reason
                        )
                    }
                } catch (throwable: Throwable) {
                    // Uses the exception message when there is one, otherwise the generic
                    // technical failure text. Nothing is recorded and status is not refreshed
                    // here.
                    failureResult(
                        throwable.message
                            ?: JourneyFailureReason.TECHNICAL_FAILURE.message
                    )
                }
            }
        }
    }

    /**
     * Only one active journey may exist. A second start is rejected and recorded against the
     * existing journey's id and state.
     */
    private suspend fun startJourney(): JourneyCommandResult {
        repository.loadActiveJourney()?.let { existing ->
            return reject(
                journeyId = existing.id,
                currentState = existing.state,
                reason = JourneyRejectionReason.ACTIVE_JOURNEY_ALREADY_EXISTS
            )
        }

        // The start transition is always evaluated from OFF, since no journey exists yet. If the
        // state machine refuses it, the rejection carries no journey id.
        val transitionResult = stateMachine.transition(JourneyState.OFF, JourneyTransition.START)
        if (transitionResult !is JourneyTransitionResult.Allowed) {
            return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.INVALID_TRANSITION
            )
        }

        // One timestamp is shared, so created, started and updated times are equal at
        // start.
        val now = runtime.clock.now()
        // isInternalDevelopment is fixed at creation from the build stage and is carried unchanged
        // by every later copy of the session.
        val journey = JourneySession(
            id = runtime.idGenerator.nextId(),
            state = transitionResult.newState,
            createdAt = now,
            startedAt = now,
            updatedAt = now,
            endedAt = null,
            isInternalDevelopment = policy.buildInfo.stage == BuildStage.INTERNAL_DEVELOPMENT
        )
        val event = event(
            journeyId = journey.id,
            type = JourneyEventType.JOURNEY_STARTED,
            previousState = JourneyState.OFF,
            newState = journey.state,
            result = JourneyEventResult.SUCCESS,
            note = "Jornada interna criada em preparação."
        )

        // The session and its JOURNEY_STARTED event are handed to the repository in one call, and
        // the status is published only after that call returns.
        repository.createJourney(journey, event)
        updateStatus(journey = journey, wasRecovered = false)
        return JourneyCommandResult.Success(
            message = "Jornada iniciada em preparação.",
            journey = journey,
            event = event
        )
    }

    /**
     * Two checks run before the state machine: security readiness must allow internal release, and
     * the build must not be releasable. Because they come first, a failing gate reports its own
     * rejection reason rather than INVALID_TRANSITION.
     */
    private suspend fun completePreparation(): JourneyCommandResult {
        val activeJourney = repository.loadActiveJourney()
            ?: return reject(null, JourneyState.OFF, JourneyRejectionReason.NO_ACTIVE_JOURNEY)
        // Readiness is read on every call, not cached, so a gate that becomes ready later lets a
        // retried command pass.
        val readiness = policy.securityReadinessProvider.currentReadiness()

        return when {
            !readiness.allowsInternalPreparationRelease -> reject(
                journeyId = activeJourney.id,
                currentState = activeJourney.state,
                reason = JourneyRejectionReason.SECURITY_GATE_NOT_READY
            )

            else -> {
                // A releasable build is rejected even when readiness is satisfied. To pass,
                // allowsInternalPreparationRelease must be true and isReleasable false.
                if (policy.buildInfo.isReleasable) {
                    return reject(
                        journeyId = activeJourney.id,
                        currentState = activeJourney.state,
                        reason = JourneyRejectionReason.RELEASABLE_BUILD_REQUIRES_REAL_SECURITY
                    )
                }

                // The readiness message becomes the note on the JOURNEY_BECAME_AVAILABLE event.
                transitionActiveJourney(
                    transition = JourneyTransition.COMPLETE_PREPARATION,
                    eventType = JourneyEventType.JOURNEY_BECAME_AVAILABLE,
                    successMessage = "Preparação liberada pelo gate de Segurança.",
                    note = readiness.message
                )
            }
        }
    }

    /**
     * Ending takes two steps. RequestJourneyEnd moves the journey through transitionActiveJourney,
     * then this handler applies COMPLETE_END, and the state machine decides which source states
     * allow it.
     */
    private suspend fun completeJourneyEnd(): JourneyCommandResult {
        val journey = repository.loadActiveJourney()
            ?: return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY
            )

        val transition = stateMachine.transition(
            currentState = journey.state,
            transition = JourneyTransition.COMPLETE_END
        )

        if (transition !is JourneyTransitionResult.Allowed) {
            return reject(journey.id, journey.state, JourneyRejectionReason.INVALID_TRANSITION)
        }

        val now = runtime.clock.now()
        // The stored session is set to OFF with endedAt filled, whatever newState the state
        // machine reported. The same timestamp fills endedAt and updatedAt.
        val completedJourney = journey.copy(
            state = JourneyState.OFF,
            endedAt = now,
            updatedAt = now
        )
        val event = event(
            journeyId = journey.id,
            type = JourneyEventType.JOURNEY_ENDED,
            previousState = journey.state,
            newState = JourneyState.OFF,
            result = JourneyEventResult.SUCCESS,
            note = "Jornada encerrada."
        )

        repository.updateJourneyState(completedJourney, event)
        // Published directly instead of through updateStatus, which loads history only for a
        // non-null journey. Here the ended journey's history is read after its JOURNEY_ENDED event
        // is stored, so that event is included.
        mutableStatus.value = JourneyStatus(
            null,
            JourneyState.OFF,
            repository.listEvents(journey.id),
            false,
            null
        )
        // The success result carries no journey, since none is active any more.
        return JourneyCommandResult.Success("Jornada encerrada.", null, event)
    }

    /**
     * Checks run in a fixed order: active journey, ride repository, field validation, no other
     * active ride, then the state machine. The first check that fails decides the rejection
     * reason.
     */
    private suspend fun createRide(command: JourneyCommand.CreateRide): JourneyCommandResult {
        val journey = repository.loadActiveJourney()
            ?: return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY
            )
        // With no ride repository there is nowhere to store rides, and the command is reported as
        // RIDE_NOT_FOUND.
        val rides = rideRepository
            ?: return reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.RIDE_NOT_FOUND
            )
        if (!command.hasValidRideData()) {
            return reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.INVALID_RIDE_DATA
            )
        }
        // A journey may have only one active ride; the ride repository decides which ride counts
        // as active.
        if (rides.loadActiveRide(journey.id) != null) {
            return reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.ACTIVE_RIDE_ALREADY_EXISTS
            )
        }

        val transition = stateMachine.transition(journey.state, JourneyTransition.CREATE_RIDE)
        if (transition !is JourneyTransitionResult.Allowed) {
            return reject(journey.id, journey.state, JourneyRejectionReason.INVALID_TRANSITION)
        }

        val createdAt = runtime.clock.now()
        // Text fields are trimmed before storing, while validation ran on the raw values, so an
        // origin of "  A  " is stored as "A". Notes are trimmed but may be empty.
        val ride = Ride(
            id = runtime.idGenerator.nextId(),
            journeyId = journey.id,
            createdAt = createdAt,
            startedAt = null,
            finishedAt = null,
            origin = command.origin.trim(),
            destination = command.destination.trim(),
            distanceKm = command.distanceKm,
            durationMinutes = command.durationMinutes,
            grossValueCents = command.grossValueCents,
            notes = command.notes.trim(),
            status = RideStatus.CREATED
        )
        // create = true makes the ride repository insert the ride rather than update it, and the
        // ride event has no previous status.
        return persistRideTransition(
            activeJourney = journey,
            ride = ride,
            transitionNewState = transition.newState,
            journeyEventType = JourneyEventType.RIDE_CREATED,
            rideEventType = RideEventType.RIDE_CREATED,
            previousRideStatus = null,
            newRideStatus = RideStatus.CREATED,
            message = "Corrida criada para análise.",
            note = "Corrida manual criada.",
            create = true
        )
    }

    /**
     * Goes through updateRide with the CONFIRM_RIDE transition and requires the ride to be in
     * CREATED.
     */
    private suspend fun confirmRide(rideId: String): JourneyCommandResult = updateRide(
        rideId = rideId,
        requiredStatus = RideStatus.CREATED,
        transition = JourneyTransition.CONFIRM_RIDE,
        journeyEvent = JourneyEventType.RIDE_CONFIRMED,
        rideEvent = RideEventType.RIDE_CONFIRMED,
        nextRideStatus = RideStatus.CREATED,
        journeySummary = "Corrida confirmada.",
        rideReason = "Corrida manual confirmada.",
    )

    /**
     * Requires a ride in CREATED. Because the next status is STARTED, updateRide stamps startedAt
     * with the change time.
     */
    private suspend fun startRide(rideId: String): JourneyCommandResult = updateRide(
        rideId = rideId,
        requiredStatus = RideStatus.CREATED,
        transition = JourneyTransition.START_RIDE,
        journeyEvent = JourneyEventType.RIDE_STARTED,
        rideEvent = RideEventType.RIDE_STARTED,
        nextRideStatus = RideStatus.STARTED,
        journeySummary = "Corrida iniciada.",
        rideReason = "Corrida manual iniciada.",
    )

    /**
     * Requires a STARTED ride. A blank notes argument becomes the default text, so rideReason is
     * never blank and updateRide always replaces the ride's notes on finish. For example, notes "
     * " stores "Corrida manual finalizada.".
     */
    private suspend fun finishRide(rideId: String, notes: String): JourneyCommandResult = updateRide(
        rideId = rideId,
        requiredStatus = RideStatus.STARTED,
        transition = JourneyTransition.FINISH_RIDE,
        journeyEvent = JourneyEventType.RIDE_FINISHED,
        rideEvent = RideEventType.RIDE_FINISHED,
        nextRideStatus = RideStatus.FINISHED,
        journeySummary = "Corrida finalizada.",
        rideReason = notes.ifBlank { "Corrida manual finalizada." },
    )

    /**
     * Has its own path because it accepts any ride that is not yet FINISHED or CANCELLED, instead
     * of the single required status that updateRide checks.
     */
    private suspend fun cancelRide(rideId: String, reason: String): JourneyCommandResult {
        val journey = repository.loadActiveJourney()
            ?: return reject(journeyId = null, currentState = JourneyState.OFF, reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY)
        val rides = rideRepository
            ?: return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.RIDE_NOT_FOUND)
        val ride = rides.loadRide(rideId)
            ?: return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.RIDE_NOT_FOUND)
        // A ride that is already finished or cancelled can't be cancelled again.
        if (ride.status == RideStatus.FINISHED || ride.status == RideStatus.CANCELLED) {
            return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.INVALID_TRANSITION)
        }
        // as? turns any result other than Allowed into null, and the elvis turns that null into an
        // INVALID_TRANSITION rejection.
        val transitionResult = stateMachine.transition(currentState = journey.state, transition = JourneyTransition.CANCEL_RIDE)
            as? JourneyTransitionResult.Allowed
            ?: return reject(journeyId = journey.id, currentState = journey.state, reason = JourneyRejectionReason.INVALID_TRANSITION)

        // Cancellation stamps finishedAt with the current time. A blank reason keeps the ride's
        // existing notes and uses a default text for the event.
        return persistRideTransition(
            activeJourney = journey,
            ride = ride.copy(
                finishedAt = runtime.clock.now(),
                status = RideStatus.CANCELLED,
                notes = reason.ifBlank { ride.notes },
            ),
            transitionNewState = transitionResult.newState,
            journeyEventType = JourneyEventType.RIDE_CANCELLED,
            rideEventType = RideEventType.RIDE_CANCELLED,
            previousRideStatus = ride.status,
            newRideStatus = RideStatus.CANCELLED,
            message = "Corrida cancelada.",
            note = reason.ifBlank { "Corrida manual cancelada." },
            create = false,
        )
    }

    // Applies a ride status change inside the active journey, or rejects it when the
    // journey, the ride or the state transition does not allow it.
    private suspend fun updateRide(
        rideId: String,
        requiredStatus: RideStatus,
        transition: JourneyTransition,
        journeyEvent: JourneyEventType,
        rideEvent: RideEventType,
        nextRideStatus: RideStatus,
        journeySummary: String,
        rideReason: String,
    ): JourneyCommandResult {
        // Each lookup returns as soon as it fails, so a missing journey is reported before a
        // missing repository or ride.
        val current = repository.loadActiveJourney()
        if (current == null) {
            return reject(
                journeyId = null,
                currentState = JourneyState.OFF,
                reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY,
            )
        }
        val rides = rideRepository
        if (rides == null) {
            return reject(
                journeyId = current.id,
                currentState = current.state,
                reason = JourneyRejectionReason.RIDE_NOT_FOUND,
            )
        }
        val ride = rides.loadRide(rideId)
        if (ride == null) {
            return reject(
                journeyId = current.id,
                currentState = current.state,
                reason = JourneyRejectionReason.RIDE_NOT_FOUND,
            )
        }
        // A ride from another journey or in a status other than requiredStatus is rejected before
        // the state machine is consulted, so nothing is persisted.
        if (ride.journeyId != current.id || ride.status != requiredStatus) {
            return reject(
                journeyId = current.id,
                currentState = current.state,
                reason = JourneyRejectionReason.INVALID_TRANSITION,
            )
        }
        // The state machine sees only the journey state, not the ride. The ride status check above
        // is therefore the only guard on the ride's own lifecycle.
        return when (val result = stateMachine.transition(current.state, transition)) {
            is JourneyTransitionResult.Allowed -> {
                // changedAt stamps the ride fields only. persistRideTransition reads the clock
                // again for the journey's updatedAt and for the event times, so these can differ
                // slightly from it.
                val changedAt = runtime.clock.now()
                // Any move to STARTED overwrites startedAt with
                // changedAt. Notes are replaced only when finishing with non-blank text; blank
                // text keeps the stored notes.
                val updatedRide = ride.copy(
                    status = nextRideStatus,
                    startedAt = if (nextRideStatus == RideStatus.STARTED) changedAt else ride.startedAt,
                    finishedAt = if (nextRideStatus == RideStatus.FINISHED) changedAt else ride.finishedAt,
                    notes = if (nextRideStatus == RideStatus.FINISHED && rideReason.isNotBlank()) rideReason else ride.notes,
                )
                // The rideReason goes to the event, while a ride that is not finished keeps its
                // older notes.
                persistRideTransition(
                    activeJourney = current,
                    ride = updatedRide,
                    transitionNewState = result.newState,
                    journeyEventType = journeyEvent,
                    rideEventType = rideEvent,
                    previousRideStatus = ride.status,
                    newRideStatus = nextRideStatus,
                    message = journeySummary,
                    note = rideReason,
                    create = false,
                )
            }
            else -> {
                // The ride is left untouched and only the rejection event is recorded.
                reject(
                    journeyId = current.id,
                    currentState = current.state,
                    reason = JourneyRejectionReason.INVALID_TRANSITION,
                )
            }
        }
    }

    // Stores the ride change together with the journey state change, then refreshes the status.
    private suspend fun persistRideTransition(
        activeJourney: JourneySession,
        ride: Ride,
        transitionNewState: JourneyState,
        journeyEventType: JourneyEventType,
        rideEventType: RideEventType,
        previousRideStatus: RideStatus?,
        newRideStatus: RideStatus,
        message: String,
        note: String,
        create: Boolean,
    ): JourneyCommandResult {
        // The journey moves to the state machine's newState. Its updatedAt, the journey event time
        // and the ride event time each come from separate clock reads.
        val updatedJourney = activeJourney.copy(
            state = transitionNewState,
            updatedAt = runtime.clock.now(),
        )
        val journeyEvent = event(
            activeJourney.id,
            journeyEventType,
            activeJourney.state,
            transitionNewState,
            JourneyEventResult.SUCCESS,
            note = note,
        )
        // The ride event gets its own id and records the ride status change, with the same note
        // text as the journey event.
        val rideEvent = RideEvent(
            runtime.idGenerator.nextId(),
            runtime.clock.now(),
            activeJourney.id,
            ride.id,
            rideEventType,
            previousRideStatus,
            newRideStatus,
            RideEventResult.SUCCESS,
            note,
        )
        // Every caller rejects a null rideRepository first. If it were null here, requireNotNull
        // would throw IllegalArgumentException and handle would turn it into a technical failure
        // result.
        val repo = requireNotNull(rideRepository)
        // The journey state, journey event, ride and ride event are passed to the ride repository
        // in a single call, whether inserting or updating.
        if (create) {
            repo.createRideWithJourneyState(updatedJourney, journeyEvent, ride, rideEvent)
        } else {
            repo.updateRideWithJourneyState(updatedJourney, journeyEvent, ride, rideEvent)
        }
        // Any successful ride change publishes wasRecovered as false.
        updateStatus(updatedJourney, false)
        return JourneyCommandResult.Success(message, updatedJourney, journeyEvent)
    }

    // Applies a transition to the active journey, stores the new state with its event
    // and refreshes the published status.
    private suspend fun transitionActiveJourney(
        transition: JourneyTransition,
        eventType: JourneyEventType,
        successMessage: String,
        note: String? = null
    ): JourneyCommandResult {
        // Transitions always start from the stored state, never from the published status, so a
        // stale status cannot drive a transition.
        val activeJourney = repository.loadActiveJourney()
            ?: return reject(null, JourneyState.OFF, JourneyRejectionReason.NO_ACTIVE_JOURNEY)
        val transitionResult = stateMachine.transition(activeJourney.state, transition)
        if (transitionResult !is JourneyTransitionResult.Allowed) {
            return reject(activeJourney.id, activeJourney.state, JourneyRejectionReason.INVALID_TRANSITION)
        }
        val updatedJourney = activeJourney.copy(
            state = transitionResult.newState,
            updatedAt = runtime.clock.now()
        )
        val event = event(
            activeJourney.id,
            eventType,
            activeJourney.state,
            transitionResult.newState,
            JourneyEventResult.SUCCESS,
            note = note
        )
        // The note is null for pause, resume and end request, which pass none.
        repository.updateJourneyState(updatedJourney, event)
        updateStatus(updatedJourney, false)
        return JourneyCommandResult.Success(successMessage, updatedJourney, event)
    }

    /**
     * The RESOLVE_EMERGENCY check only decides whether resolving is allowed; the target state
     * comes from the history instead of the state machine's newState.
     */
    private suspend fun resolveEmergency(): JourneyCommandResult {
        val journey = repository.loadActiveJourney() ?: return reject(
            journeyId = null,
            currentState = JourneyState.OFF,
            reason = JourneyRejectionReason.NO_ACTIVE_JOURNEY,
        )

        return when (stateMachine.transition(journey.state, JourneyTransition.RESOLVE_EMERGENCY)) {
            is JourneyTransitionResult.Allowed -> {
                // Suppose the latest successful trigger left IN_TRIP. If the ride repository still
                // has an active ride, the journey returns to IN_TRIP; otherwise it goes to PAUSED.
                val nextState = resolveEmergencyReturnState(journey.id)
                val now = runtime.clock.now()
                val updated = journey.copy(
                    state = nextState,
                    updatedAt = now,
                )
                val event = event(
                    journeyId = journey.id,
                    type = JourneyEventType.EMERGENCY_RESOLVED,
                    previousState = journey.state,
                    newState = nextState,
                    result = JourneyEventResult.SUCCESS,
                    note = "Emergência resolvida por comando explícito.",
                )
                repository.updateJourneyState(updated, event)
                updateStatus(updated, wasRecovered = false)
                JourneyCommandResult.Success(
                    message = "Emergência encerrada.",
                    journey = updated,
                    event = event,
                )
            }
            else -> reject(
                journeyId = journey.id,
                currentState = journey.state,
                reason = JourneyRejectionReason.INVALID_TRANSITION,
            )
        }
    }

    // The state held before the latest successful emergency trigger, or PAUSED when it cannot be resumed.
    private suspend fun resolveEmergencyReturnState(journeyId: String): JourneyState {
        // Suppose triggers happened at time 10 from AVAILABLE and at time 20 from PAUSED: the
        // event at 20 wins, giving PAUSED. Failed or rejected triggers are ignored, and when no
        // trigger matches the result is also PAUSED.
        val previous = repository.listEvents(journeyId)
            .filter {
                it.type == JourneyEventType.EMERGENCY_TRIGGERED &&
                    it.result == JourneyEventResult.SUCCESS &&
                    it.newState == JourneyState.EMERGENCY
            }
            .maxByOrNull { it.occurredAt }
            ?.previousState
            ?: return JourneyState.PAUSED

        return if (previous.canRecoverAfterEmergency(journeyId)) previous else JourneyState.PAUSED
    }

    /**
     * OFF, ENDING and EMERGENCY are never returned to. Ride states are returned to only while the
     * ride repository reports an active ride for this journey, and a null repository counts as
     * none.
     */
    private suspend fun JourneyState.canRecoverAfterEmergency(journeyId: String): Boolean = when (this) {
        JourneyState.OFF,
        JourneyState.ENDING,
        JourneyState.EMERGENCY -> false
        JourneyState.PREPARING,
        JourneyState.AVAILABLE,
        JourneyState.POST_TRIP,
        JourneyState.PAUSED -> true
        JourneyState.ANALYZING_RIDE,
        JourneyState.RIDE_CONFIRMED,
        JourneyState.IN_TRIP -> {
            rideRepository?.loadActiveRide(journeyId) != null
        }
    }

    // Recupera uma Jornada local existente sem criar sessão nova nem repetir históricos visíveis.
    private suspend fun recoverJourney(): JourneyCommandResult {
        // Publishes the initial status and returns a JOURNEY_RECOVERED event that is built but not
        // recorded, so nothing is written for a missing journey.
        val journey = repository.loadActiveJourney()
        if (journey == null) {
            mutableStatus.value = JourneyStatus.Initial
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
                journey = null,
                event = event,
            )
        }

        // A repeated recovery for the journey already published as recovered, in the same state,
        // returns early without recording another event.
        recoveryAlreadyPublished(journey)?.let { return it }
        // An active journey that is stored as ended or OFF cannot be resumed. This is recorded as
        // a failure event and shown through diagnosticMessage, while the other status fields keep
        // their initial values.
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
            mutableStatus.value = JourneyStatus.Initial.copy(diagnosticMessage = failureReason.message)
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
        // The event is recorded before updateStatus, so the published history includes it.
        // wasRecovered true is what lets recoveryAlreadyPublished recognize the next recovery.
        repository.recordEvent(event)
        updateStatus(journey = journey, wasRecovered = true)
        return JourneyCommandResult.Success(message = "Jornada recuperada.", journey = journey, event = event)
    }

    // Evita publicar de novo uma recuperação que já está refletida no estado observável.
    private fun recoveryAlreadyPublished(journey: JourneySession): JourneyCommandResult.Success? {
        // All three conditions must hold: the status came from a recovery, for the same journey
        // id, in the same state. A successful command publishes wasRecovered false, so the next
        // recovery records a new event; rejections keep the flag.
        val current = mutableStatus.value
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
            journey = journey,
            event = event,
        )
    }

    /**
     * Each rejection is persisted as a COMMAND_REJECTED event whose previous and new state are
     * equal, since nothing changed.
     */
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
        // Status is rebuilt from the repository so the new rejection event appears in the history,
        // and the wasRecovered flag is carried over. With no active journey, the event has no
        // journey id and the published history is empty.
        updateStatus(repository.loadActiveJourney(), mutableStatus.value.wasRecovered)
        return JourneyCommandResult.Rejected(reason.message, reason, event)
    }

    /**
     * Carries no event, and nothing is written to the repository.
     */
    private fun failureResult(message: String): JourneyCommandResult.Failure =
        JourneyCommandResult.Failure(message, JourneyFailureReason.TECHNICAL_FAILURE, null)

    private suspend fun updateStatus(
        journey: JourneySession?,
        wasRecovered: Boolean,
    ) {
        // With no journey the history is empty, even if events without a journey id were recorded.
        val history = journey?.let { repository.listEvents(it.id) }.orEmpty()
        // diagnosticMessage is always cleared here; only the recovery failure path in
        // recoverJourney sets it.
        mutableStatus.value = JourneyStatus(
            activeJourney = journey,
            currentState = journey?.state ?: JourneyState.OFF,
            history = history,
            wasRecovered = wasRecovered,
            diagnosticMessage = null,
        )
    }

    /**
     * Each event gets a fresh id and its own clock read, so two events built in one command can
     * have different occurredAt values. resolveEmergencyReturnState relies on occurredAt to find
     * the latest trigger.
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
        occurredAt = runtime.clock.now(),
        journeyId = journeyId,
        type = type,
        previousState = previousState,
        newState = newState,
        result = result,
        rejectionReason = rejectionReason,
        note = note,
    )

    /**
     * For example, origin "A", destination "B", grossValueCents 2500, distanceKm null and
     * durationMinutes 15 pass. grossValueCents 0, distanceKm -1.0 or a blank origin each fail;
     * zero distance and zero duration are allowed.
     */
    private fun JourneyCommand.CreateRide.hasValidRideData(): Boolean =
        origin.isNotBlank() &&
            destination.isNotBlank() &&
            grossValueCents > 0L &&
            distanceKm.let { it == null || it >= 0.0 } &&
            durationMinutes.let { it == null || it >= 0 }
}

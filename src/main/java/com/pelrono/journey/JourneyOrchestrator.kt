package com.pelrono.journey

import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyFailureReason
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneyStatus
import com.pelrono.core.ride.RideRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class JourneyOrchestrator(
    private val repository: JourneyRepository,
    private val rideRepository: RideRepository? = null,
    private val stateMachine: JourneyStateMachine,
    private val policy: JourneyPolicy,
    private val runtime: JourneyRuntime
) {
    private val commandMutex = Mutex()
    /**
     * Holds JourneyStatus.initial until a command updates it, so collectors see that value before
     * initialize() finishes.
     */
    private val mutableStatus = MutableStateFlow(JourneyStatus.initial)

    /**
     * Read-only view; only this class can change the status.
     */
    val status: StateFlow<JourneyStatus> = mutableStatus.asStateFlow()

    /**
     * Recovery goes through handle() so that it is serialized with every other command rather than
     * racing them.
     */
    suspend fun initialize(): JourneyCommandResult {
        return handle(JourneyCommand.RecoverJourney)
    }

    // Runs one command at a time on the runtime dispatcher; any thrown error becomes a failure result.
    suspend fun handle(command: JourneyCommand): JourneyCommandResult {
        return withContext(runtime.dispatcher) {
            // The mutex is not reentrant, so a command handler that calls handle() again from
            // inside this block would suspend forever waiting on its own lock.
            commandMutex.withLock {
                try {
                    when (command) {
                        JourneyCommand.StartJourney -> startJourney()
                        JourneyCommand.CompletePreparation -> completePreparation()
                        // Pause, resume, end request and emergency all reuse the same
                        // active-journey transition and differ only in transition, event type and
                        // message texts.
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
                    // A throwable with no message falls back to the TECHNICAL_FAILURE text, so the
                    // result always carries some message.
                    failureResult(
                        throwable.message
                            ?: JourneyFailureReason.TECHNICAL_FAILURE.message
                    )
                }
            }
        }
    }

}

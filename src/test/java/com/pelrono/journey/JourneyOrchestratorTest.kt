/*
 * Tests the journey orchestrator against real repositories on a Robolectric database, driving it
 * with commands and checking results, stored events and published status together. Each test
 * builds orchestrators through WorkstationModule with a fake security readiness provider, a chosen
 * build stage, a stepping clock and a counting id generator. The ok and rejected helpers assert
 * that the state published on status matches the active journey the repository holds after each
 * command. Every orchestrator made in one test shares the same journeys and rides repositories,
 * clock and id generator. That lets a later orchestrator act on, or recover, a journey an earlier
 * one stored.
 */
package com.pelrono.journey

import com.pelrono.core.build.AppBuildInfo
import com.pelrono.core.build.BuildStage
import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyCommandResult
import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyEventType.COMMAND_REJECTED
import com.pelrono.core.journey.JourneyFailureReason
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.journey.JourneyState.ANALYZING_RIDE
import com.pelrono.core.journey.JourneyState.AVAILABLE
import com.pelrono.core.journey.JourneyState.EMERGENCY
import com.pelrono.core.journey.JourneyState.ENDING
import com.pelrono.core.journey.JourneyState.IN_TRIP
import com.pelrono.core.journey.JourneyState.OFF
import com.pelrono.core.journey.JourneyState.PAUSED
import com.pelrono.core.journey.JourneyState.POST_TRIP
import com.pelrono.core.journey.JourneyState.PREPARING
import com.pelrono.core.journey.JourneyState.RIDE_CONFIRMED
import com.pelrono.core.ride.RideEventType
import com.pelrono.core.ride.RideStatus
import com.pelrono.core.security.SecurityReadiness
import com.pelrono.core.security.SecurityReadinessProvider
import com.pelrono.core.security.SecurityReadinessStatus
import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import com.pelrono.di.WorkstationModule
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JourneyOrchestratorTest {
    /**
     * JUnit makes a new instance of this class for each test method, so each test calls
     * provideDatabase once and closeDatabase closes that database afterwards.
     */
    private val db = WorkstationModule.provideDatabase(RuntimeEnvironment.getApplication())
    private val journeys = WorkstationModule.provideJourneyRepository(db)
    private val rides = WorkstationModule.provideRideRepository(db)

    // Fixed start instant, one second per reading, so stored events have a defined order.
    private val clock = object : Clock {
        var next: Instant = Instant.parse("2025-03-01T08:00:00Z")
        // `also` hands back the current value and then advances it, so three readings give the
        // start instant, one second later and two seconds later.
        override fun now(): Instant = next.also { next = next.plusSeconds(1) }
    }
    private val ids = object : IdGenerator {
        var count = 0
        // The prefix increment makes the first id "id-1", then "id-2". The tests' "id-x" therefore
        // never matches a generated ride id.
        override fun nextId(): String = "id-${++count}"
    }

    @After
    fun closeDatabase() = db.close()

    /**
     * Defaults to READY security on an INTERNAL_DEVELOPMENT build, the pair under which
     * preparation can complete. Each call builds a new orchestrator over the shared repositories,
     * clock and id generator, so a second call acts on the same stored data.
     */
    private fun orchestrator(
        readiness: SecurityReadinessStatus = SecurityReadinessStatus.READY,
        stage: BuildStage = BuildStage.INTERNAL_DEVELOPMENT,
    ): JourneyOrchestrator = WorkstationModule.provideJourneyOrchestrator(
        journeys,
        rides,
        WorkstationModule.provideJourneyStateMachine(),
        WorkstationModule.provideJourneyPolicy(
            object : SecurityReadinessProvider {
                // The message embeds the status name. READY gives "Segurança READY", the note the
                // release event carries in the full-journey test.
                override suspend fun currentReadiness() = SecurityReadiness(readiness, "Segurança $readiness")
            },
            AppBuildInfo(stage),
        ),
        WorkstationModule.provideJourneyRuntime(clock, ids),
    )

    /** Runs a command that must succeed, and checks the state stored and published afterwards. */
    private suspend fun JourneyOrchestrator.ok(command: JourneyCommand, expected: JourneyState): JourneyCommandResult.Success {
        val result = handle(command)
        assertTrue("$command: $result", result is JourneyCommandResult.Success)
        assertEquals(command.toString(), expected, status.value.currentState)
        // The repository reports an active journey only while the state is not OFF. For OFF the
        // expected stored state is null, as after CompleteJourneyEnd.
        assertEquals(command.toString(), expected.takeIf { it != OFF }, journeys.loadActiveJourney()?.state)
        // The cast cannot fail because the assertion above already proved the type.
        return result as JourneyCommandResult.Success
    }

    /** Runs a command that must be rejected, and checks the COMMAND_REJECTED event and the published status. */
    private suspend fun JourneyOrchestrator.rejected(command: JourneyCommand, reason: JourneyRejectionReason, state: JourneyState) {
        val result = handle(command)
        assertTrue("$command: $result", result is JourneyCommandResult.Rejected)
        val event = (result as JourneyCommandResult.Rejected).event
        assertEquals(reason, result.reason)
        // A rejection event records the same state as previous and new, so a rejected command
        // never moves the journey.
        assertEquals(listOf(COMMAND_REJECTED, JourneyEventResult.REJECTED, reason, state, state),
            listOf(event.type, event.result, event.rejectionReason, event.previousState, event.newState))
        assertEquals(state, status.value.currentState)
        // With no active journey (state OFF) there is nothing stored to compare, and the helper
        // stops after checking the returned event and the status.
        val journeyId = journeys.loadActiveJourney()?.id ?: return
        // single with a matching id proves the rejection was persisted exactly once and equals the
        // event returned to the caller.
        assertEquals(event, journeys.listEvents(journeyId).single { it.id == event.id })
        assertEquals(event, status.value.history.single { it.id == event.id })
    }

    /**
     * Sorts by occurredAt rather than relying on listEvents order. The stepping clock gives each
     * stored event a distinct instant.
     */
    private suspend fun storedTypes(journeyId: String) = journeys.listEvents(journeyId).sortedBy { it.occurredAt }.map { it.type }

    /**
     * Needs the default READY readiness; with NOT_READY the CompletePreparation step would be
     * rejected and the assertion in ok would fail.
     */
    private suspend fun JourneyOrchestrator.toAvailable(): String {
        val journey = ok(JourneyCommand.StartJourney, PREPARING).journey!!
        ok(JourneyCommand.CompletePreparation, AVAILABLE)
        return journey.id
    }

    /**
     * A valid ride that the tests reuse directly or vary with copy. Its fields come back unchanged
     * from the ride repository, with 4590 stored as a Long.
     */
    private val ride = JourneyCommand.CreateRide("Centro", "Aeroporto", grossValueCents = 4590, distanceKm = 12.5, durationMinutes = 25)

    /**
     * Walks start, release, pause, resume and end. Two rejected commands in between are stored
     * too, which is why COMMAND_REJECTED appears twice right after JOURNEY_STARTED.
     */
    @Test
    fun fullJourneyFromStartToEndIsStoredAndPublished() = runBlocking<Unit> {
        val orchestrator = orchestrator()
        val started = orchestrator.ok(JourneyCommand.StartJourney, PREPARING).journey!!
        assertTrue(started.isInternalDevelopment)
        assertEquals(started, orchestrator.status.value.activeJourney)
        // A second StartJourney while one journey is active is refused, and the journey stays in
        // PREPARING.
        orchestrator.rejected(JourneyCommand.StartJourney, JourneyRejectionReason.ACTIVE_JOURNEY_ALREADY_EXISTS, PREPARING)
        // RESUME is allowed only from PAUSED, so from PREPARING the reason is INVALID_TRANSITION.
        orchestrator.rejected(JourneyCommand.ResumeJourney, JourneyRejectionReason.INVALID_TRANSITION, PREPARING)
        val released = orchestrator.ok(JourneyCommand.CompletePreparation, AVAILABLE)
        assertEquals("Segurança READY", released.event.note)
        orchestrator.ok(JourneyCommand.PauseJourney, PAUSED)
        orchestrator.ok(JourneyCommand.ResumeJourney, AVAILABLE)
        orchestrator.ok(JourneyCommand.RequestJourneyEnd, ENDING)
        val ended = orchestrator.ok(JourneyCommand.CompleteJourneyEnd, OFF)
        assertEquals("Jornada encerrada.", ended.message)
        assertEquals(listOf(ENDING, OFF), listOf(ended.event.previousState, ended.event.newState))

        val status = orchestrator.status.value
        assertNull(status.activeJourney)
        assertEquals(
            listOf(
                JourneyEventType.JOURNEY_STARTED, COMMAND_REJECTED, COMMAND_REJECTED,
                JourneyEventType.JOURNEY_BECAME_AVAILABLE, JourneyEventType.JOURNEY_PAUSED, JourneyEventType.JOURNEY_RESUMED,
                JourneyEventType.JOURNEY_END_REQUESTED, JourneyEventType.JOURNEY_ENDED,
            ),
            storedTypes(started.id),
        )
        // Compared as sets, so this checks that the published history and the stored events hold
        // the same members, not their order.
        assertEquals(journeys.listEvents(started.id).toSet(), status.history.toSet())
        // A new journey can start once the previous one has ended.
        orchestrator.ok(JourneyCommand.StartJourney, PREPARING)
    }

    @Test
    fun preparationIsRefusedWhenSecurityIsNotReadyAndOnAReleasableBuild() = runBlocking<Unit> {
        // The journey started here stays stored in PREPARING. The next two orchestrators are new
        // instances that never call initialize, yet rejected expects their status to report
        // PREPARING from that stored journey.
        val journeyId = orchestrator(SecurityReadinessStatus.NOT_READY).run {
            val id = ok(JourneyCommand.StartJourney, PREPARING).journey!!.id
            rejected(JourneyCommand.CompletePreparation, JourneyRejectionReason.SECURITY_GATE_NOT_READY, PREPARING)
            id
        }
        // READY security is not enough on a RELEASABLE build, and the refusal has its own reason.
        orchestrator(SecurityReadinessStatus.READY, BuildStage.RELEASABLE)
            .rejected(JourneyCommand.CompletePreparation, JourneyRejectionReason.RELEASABLE_BUILD_REQUIRES_REAL_SECURITY, PREPARING)
        // Both refusals are stored against the one journey and no JOURNEY_BECAME_AVAILABLE event
        // is written, so the journey is never released by them.
        assertEquals(listOf(JourneyEventType.JOURNEY_STARTED, COMMAND_REJECTED, COMMAND_REJECTED), storedTypes(journeyId))
        // The same journey is released by an internal build once security is ready.
        orchestrator(SecurityReadinessStatus.READY, BuildStage.INTERNAL_VALIDATION).ok(JourneyCommand.CompletePreparation, AVAILABLE)
    }

    @Test
    fun aNewOrchestratorRecoversTheStoredJourneyOnce() = runBlocking<Unit> {
        val before = orchestrator()
        val journeyId = before.toAvailable()
        before.ok(JourneyCommand.PauseJourney, PAUSED)

        // A second orchestrator over the same repositories stands in for the app starting again
        // with a journey left PAUSED.
        val after = orchestrator()
        val recovered = after.initialize()
        assertTrue("$recovered", recovered is JourneyCommandResult.Success)
        val status = after.status.value
        assertEquals(listOf(true, PAUSED, journeyId), listOf(status.wasRecovered, status.currentState, status.activeJourney?.id))
        assertEquals(JourneyEventType.JOURNEY_RECOVERED, storedTypes(journeyId).last())
        assertEquals(journeys.listEvents(journeyId).toSet(), status.history.toSet())
        // A second recovery of the same journey records nothing new.
        val count = journeys.listEvents(journeyId).size
        assertEquals("Jornada já recuperada.", after.initialize().message)
        assertEquals(count, journeys.listEvents(journeyId).size)
        // The recovered orchestrator accepts commands from the recovered PAUSED state.
        after.ok(JourneyCommand.ResumeJourney, AVAILABLE)
    }

    @Test
    fun recoveryOfAnInconsistentStoredJourneyFails() = runBlocking<Unit> {
        val now = Instant.parse("2025-03-01T07:00:00Z")
        // The session is stored in OFF with endedAt null, written straight through the repository.
        // initialize is expected to classify this data as INCONSISTENT_PERSISTED_DATA.
        val broken = JourneySession("broken", OFF, now, now, now, endedAt = null, isInternalDevelopment = true)
        // The id "e0" cannot collide with the generator's "id-N" ids.
        journeys.createJourney(broken, JourneyEvent("e0", now, broken.id, JourneyEventType.JOURNEY_STARTED, null, OFF, JourneyEventResult.SUCCESS))

        val orchestrator = orchestrator()
        val result = orchestrator.initialize()
        assertTrue("$result", result is JourneyCommandResult.Failure)
        val failure = result as JourneyCommandResult.Failure
        assertEquals(JourneyFailureReason.INCONSISTENT_PERSISTED_DATA, failure.reason)
        val status = orchestrator.status.value
        // After the failure the status shows no active journey, OFF, no recovery and the failure
        // reason's message as its diagnostic.
        assertEquals(listOf(null, OFF, false, failure.reason.message),
            listOf(status.activeJourney, status.currentState, status.wasRecovered, status.diagnosticMessage))
        // The failure is still recorded under the broken journey's id, with a FAILURE result.
        val stored = journeys.listEvents(broken.id).single { it.type == JourneyEventType.JOURNEY_RECOVERY_FAILED }
        assertEquals(JourneyEventResult.FAILURE, stored.result)
        assertEquals(failure.event, stored)
    }

    @Test
    fun emergencyResolvesBackToInTripOnlyWhileARideIsActive() = runBlocking<Unit> {
        val orchestrator = orchestrator()
        val journeyId = orchestrator.toAvailable()
        orchestrator.ok(ride, ANALYZING_RIDE)
        // The ride id is read from the ride repository, since the command result carries only the
        // journey.
        val rideId = rides.loadActiveRide(journeyId)!!.id
        orchestrator.ok(JourneyCommand.ConfirmRide(rideId), RIDE_CONFIRMED)
        orchestrator.ok(JourneyCommand.StartRide(rideId), IN_TRIP)
        orchestrator.ok(JourneyCommand.TriggerEmergency, EMERGENCY)
        // EMERGENCY is not among TRIGGER_EMERGENCY's source states, so a second trigger is an
        // INVALID_TRANSITION.
        orchestrator.rejected(JourneyCommand.TriggerEmergency, JourneyRejectionReason.INVALID_TRANSITION, EMERGENCY)
        // The state machine alone maps EMERGENCY to PAUSED. With a ride still STARTED, the
        // orchestrator resolves back to IN_TRIP instead.
        val resolved = orchestrator.ok(JourneyCommand.ResolveEmergency, IN_TRIP)
        assertEquals(listOf(EMERGENCY, IN_TRIP), listOf(resolved.event.previousState, resolved.event.newState))
        // The same ride finishes normally after the emergency.
        orchestrator.ok(JourneyCommand.FinishRide(rideId), POST_TRIP)
        orchestrator.ok(JourneyCommand.RequestJourneyEnd, ENDING)
        orchestrator.ok(JourneyCommand.CompleteJourneyEnd, OFF)

        // A stored journey in IN_TRIP with no active ride cannot go back to the trip.
        val now = clock.now()
        // The time comes from the shared clock, so this journey's events sort after the previous
        // journey's.
        val orphan = JourneySession("orphan", IN_TRIP, now, now, now, endedAt = null, isInternalDevelopment = true)
        journeys.createJourney(orphan, JourneyEvent("e0", now, orphan.id, JourneyEventType.RIDE_STARTED, RIDE_CONFIRMED, IN_TRIP, JourneyEventResult.SUCCESS))
        orchestrator.ok(JourneyCommand.TriggerEmergency, EMERGENCY)
        // With no active ride, resolution falls back to the state machine's PAUSED.
        orchestrator.ok(JourneyCommand.ResolveEmergency, PAUSED)
    }

    @Test
    fun ridesAreCreatedConfirmedStartedFinishedOrCancelled() = runBlocking<Unit> {
        val orchestrator = orchestrator()
        val journeyId = orchestrator.toAvailable()

        // The creation note is replaced by the cancel reason, as the notes assertion below shows.
        orchestrator.ok(ride.copy(notes = "primeira"), ANALYZING_RIDE)
        val cancelledId = rides.loadActiveRide(journeyId)!!.id
        // Cancelling from ANALYZING_RIDE returns the journey to AVAILABLE. It marks the ride
        // CANCELLED with a finishedAt time and leaves no active ride.
        orchestrator.ok(JourneyCommand.CancelRide(cancelledId, "Passageiro desistiu"), AVAILABLE)
        val cancelled = rides.loadRide(cancelledId)!!
        assertEquals(listOf(RideStatus.CANCELLED, "Passageiro desistiu"), listOf(cancelled.status, cancelled.notes))
        assertNotNull(cancelled.finishedAt)
        assertNull(rides.loadActiveRide(journeyId))
        // From AVAILABLE, CANCEL_RIDE is not an allowed transition, so a repeat cancel is
        // INVALID_TRANSITION rather than a ride lookup failure.
        orchestrator.rejected(JourneyCommand.CancelRide(cancelledId), JourneyRejectionReason.INVALID_TRANSITION, AVAILABLE)

        orchestrator.ok(ride, ANALYZING_RIDE)
        val created = rides.loadActiveRide(journeyId)!!
        assertEquals(listOf(journeyId, "Centro", "Aeroporto", 4590L, 12.5, 25, RideStatus.CREATED),
            listOf(created.journeyId, created.origin, created.destination, created.grossValueCents, created.distanceKm, created.durationMinutes, created.status))
        // A ride cannot start before it is confirmed. START_RIDE is allowed only from
        // RIDE_CONFIRMED.
        orchestrator.rejected(JourneyCommand.StartRide(created.id), JourneyRejectionReason.INVALID_TRANSITION, ANALYZING_RIDE)
        orchestrator.ok(JourneyCommand.ConfirmRide(created.id), RIDE_CONFIRMED)
        orchestrator.ok(JourneyCommand.StartRide(created.id), IN_TRIP)
        assertEquals(RideStatus.STARTED, rides.loadRide(created.id)!!.status)
        // Finishing sets FINISHED, replaces the notes and leaves both startedAt and finishedAt
        // set.
        orchestrator.ok(JourneyCommand.FinishRide(created.id, "Tudo certo"), POST_TRIP)
        val finished = rides.loadRide(created.id)!!
        assertEquals(listOf(RideStatus.FINISHED, "Tudo certo"), listOf(finished.status, finished.notes))
        assertNotNull(finished.startedAt)
        assertNotNull(finished.finishedAt)
        assertNull(rides.loadActiveRide(journeyId))

        assertEquals(
            listOf(RideEventType.RIDE_CREATED, RideEventType.RIDE_CONFIRMED, RideEventType.RIDE_STARTED, RideEventType.RIDE_FINISHED),
            rides.listEvents(created.id).sortedBy { it.occurredAt }.map { it.type },
        )
        assertEquals(listOf(RideEventType.RIDE_CREATED, RideEventType.RIDE_CANCELLED),
            rides.listEvents(cancelledId).sortedBy { it.occurredAt }.map { it.type })
        // drop(2) skips JOURNEY_STARTED and JOURNEY_BECAME_AVAILABLE from toAvailable. The two
        // COMMAND_REJECTED entries are the repeat cancel and the early StartRide.
        assertEquals(
            listOf(
                JourneyEventType.RIDE_CREATED, JourneyEventType.RIDE_CANCELLED, COMMAND_REJECTED, JourneyEventType.RIDE_CREATED,
                COMMAND_REJECTED, JourneyEventType.RIDE_CONFIRMED, JourneyEventType.RIDE_STARTED, JourneyEventType.RIDE_FINISHED,
            ),
            storedTypes(journeyId).drop(2),
        )
    }

    @Test
    fun invalidRideDataASecondActiveRideAndRideCommandsWithoutJourneyAreRejected() = runBlocking<Unit> {
        val orchestrator = orchestrator()
        // Without an active journey, even a valid ride or an unknown ride id is refused as
        // NO_ACTIVE_JOURNEY. rejected then returns early because nothing is stored.
        orchestrator.rejected(ride, JourneyRejectionReason.NO_ACTIVE_JOURNEY, OFF)
        orchestrator.rejected(JourneyCommand.ConfirmRide("id-x"), JourneyRejectionReason.NO_ACTIVE_JOURNEY, OFF)
        orchestrator.rejected(JourneyCommand.CancelRide("id-x"), JourneyRejectionReason.NO_ACTIVE_JOURNEY, OFF)
        assertNull(orchestrator.status.value.activeJourney)

        val journeyId = orchestrator.toAvailable()
        // Each variant breaks one field: a whitespace-only origin, an empty destination, a zero
        // value, a negative distance and a negative duration. None of them creates a ride.
        for (invalid in listOf(
            ride.copy(origin = " "), ride.copy(destination = ""), ride.copy(grossValueCents = 0),
            ride.copy(distanceKm = -1.0), ride.copy(durationMinutes = -5),
        )) {
            orchestrator.rejected(invalid, JourneyRejectionReason.INVALID_RIDE_DATA, AVAILABLE)
        }
        assertNull(rides.loadActiveRide(journeyId))
        // START_RIDE is not allowed from AVAILABLE either, yet the expected reason is
        // RIDE_NOT_FOUND, so for this command the ride lookup decides first.
        orchestrator.rejected(JourneyCommand.StartRide("id-x"), JourneyRejectionReason.RIDE_NOT_FOUND, AVAILABLE)

        orchestrator.ok(ride, ANALYZING_RIDE)
        val first = rides.loadActiveRide(journeyId)!!.id
        // CREATE_RIDE is also invalid from ANALYZING_RIDE, but the expected reason is
        // ACTIVE_RIDE_ALREADY_EXISTS. The first ride stays the active one.
        orchestrator.rejected(ride.copy(origin = "Outra"), JourneyRejectionReason.ACTIVE_RIDE_ALREADY_EXISTS, ANALYZING_RIDE)
        assertEquals(first, rides.loadActiveRide(journeyId)!!.id)
    }
}

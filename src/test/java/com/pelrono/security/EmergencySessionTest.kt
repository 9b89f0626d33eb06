/*
 * Drives the emergency session flow under Robolectric with fine location granted and GPS enabled.
 * Each test builds a Graph wired as the DI modules wire it, pointed at a BackendStub or at a port
 * with nothing listening. It starts the coordinator, starts a journey and triggers the emergency,
 * then waits for the local session, stored fixes and backend records. Fixes enter through the
 * shadow LocationManager and arrive when the main looper is idled. await polls with idling because
 * the coordinator and tracker work asynchronously. The scheduler fake counts calls and can hold
 * one call on a latch.
 */
package com.pelrono.security

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.security.EmergencySessionResult
import com.pelrono.core.security.EmergencySessionStatus
import com.pelrono.core.security.EmergencySyncScheduler
import com.pelrono.core.security.EmergencySyncStatus
import com.pelrono.core.security.SecurityEventType
import com.pelrono.di.SecurityModule
import com.pelrono.di.WorkstationModule
import com.pelrono.history.WorkstationDatabase
import com.pelrono.stubs.BackendStub
import java.net.InetAddress
import java.time.Duration
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The emergency session: coordinator, tracker, Room, HTTP source and sync use cases against the BackendStub. */
@RunWith(RobolectricTestRunner::class)
class EmergencySessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts scheduler calls across all graphs in a test. Tests compare it with a value read
     * earlier rather than with a fixed total.
     */
    private val scheduled = AtomicInteger()
    // Set, it holds the next sync request, a recording's last step, until releaseSchedule counts down.
    private val holdNextSchedule = AtomicBoolean()
    /**
     * A count of one means one countDown opens it for good, and later awaits return at once.
     */
    private val releaseSchedule = CountDownLatch(1)
    private val scheduler = object : EmergencySyncScheduler {
        override fun schedule() {
            // getAndSet(false) makes a hold apply to exactly one call, and it clears the flag
            // before blocking. A test sees the cleared flag as the sign that the call has been
            // reached.
            if (holdNextSchedule.getAndSet(false)) releaseSchedule.await()
            scheduled.incrementAndGet()
        }
    }
    /**
     * Every Graph registers itself here from its init block, so tearDown closes each one even when
     * a test fails.
     */
    private val graphs = mutableListOf<Graph>()
    // Fixes 6 s apart, so the 5 s update interval the tracker requests lets each one through.
    private var fixes = 0L
    private val stubs = mutableListOf<BackendStub>()

    /** The emergency classes built as WorkstationModule and SecurityModule build them. */
    private inner class Graph(baseUrl: String) {
        val clock = WorkstationModule.provideClock()
        val ids = WorkstationModule.provideIdGenerator()
        // In the restart test two graphs call this with the same application and reach the same
        // stored session.
        val db: WorkstationDatabase = WorkstationModule.provideDatabase(app)
        val journeys = WorkstationModule.provideJourneyRepository(db)
        val sessions = WorkstationModule.provideEmergencySessionRepository(db)
        val security = SecurityModule.provideSecurityRepository(db)
        val securityCoordinator = SecurityModule.provideSecurityCoordinator(
            security, SecurityModule.provideSecurityPermissionChecker(app, clock), SecurityModule.provideSecurityEvaluator(),
            SecurityModule.provideSecurityReleaseGate(), SecurityModule.provideEmergencyContactValidator(), clock, ids,
        )
        val orchestrator = WorkstationModule.provideJourneyOrchestrator(
            journeys, WorkstationModule.provideRideRepository(db), WorkstationModule.provideJourneyStateMachine(),
            WorkstationModule.provideJourneyPolicy(securityCoordinator, WorkstationModule.provideBuildInfo()),
            WorkstationModule.provideJourneyRuntime(clock, ids),
        )
        // Both base URLs the tests pass point at the loopback address, and
        // allowLocalDevelopmentHosts is set to true for them.
        val remote = HttpEmergencySessionRemoteDataSource(baseUrl = baseUrl, allowLocalDevelopmentHosts = true)
        val tracker = SecurityModule.provideLocationTracker(
            app, SecurityModule.provideRecordEmergencyLocation(sessions, scheduler, clock, ids),
            SecurityModule.provideEmergencyLocationTrackerConfig(),
        )
        // These use cases are called directly by the tests in the worker's place, outside the
        // coordinator.
        val syncSession = SecurityModule.provideSyncEmergencySession(sessions, remote, clock)
        val syncLocations = SecurityModule.provideSyncEmergencyLocations(sessions, remote, clock)
        val coordinator = SecurityModule.provideEmergencySessionCoordinator(
            orchestrator,
            SecurityModule.provideStartEmergencySession(
                sessions, journeys, remote, scheduler, tracker, clock, ids, SecurityModule.provideDeviceIdProvider(app),
            ),
            SecurityModule.provideFinishEmergencySession(sessions, remote, scheduler, tracker, clock),
            SecurityModule.provideRecoverEmergencySession(sessions, tracker, scheduler),
            SecurityModule.provideObserveEmergencySession(sessions),
            tracker, security, clock, ids,
        )

        init {
            graphs += this
        }

        // Blocks only until handle returns. The coordinator reacts to the new state on its own, so
        // tests await the effects afterwards.
        fun command(command: JourneyCommand) = runBlocking { orchestrator.handle(command) }

        // Stops the coordinator and then the tracker before closing the database they write to.
        fun close() {
            coordinator.stop()
            runBlocking { tracker.stop() }
            db.close()
        }
    }

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() {
        // Opens the latch first so a scheduler call held by a test returns before its graph
        // closes. runCatching keeps one failing close from skipping the rest, including the first
        // graph of the restart test, which is closed twice.
        releaseSchedule.countDown()
        graphs.forEach { runCatching { it.close() } }
        stubs.forEach { it.stop() }
    }

    @Test
    fun emergencyStartsSessionRecordsLocationsSyncsAndFinishesOnBackend() {
        // The first argument is the port, with 0 letting the stub pick one; the backend-down test
        // later passes a known port in its place.
        val stub = BackendStub.start(0, 1).also { stubs += it }
        val graph = Graph(stub.baseUrl())
        graph.coordinator.start()
        graph.command(JourneyCommand.StartJourney)
        val journeyId = graph.orchestrator.status.value.activeJourney!!.id
        graph.command(JourneyCommand.TriggerEmergency)

        // The session counts as started only once it is both active and synced, meaning the
        // backend has already answered the start.
        val started = await { graph.sessions.loadActiveSession()?.takeIf { it.syncStatus == EmergencySyncStatus.SYNCED } }
        assertEquals(journeyId, started.journeyId)
        assertEquals(EmergencySessionStatus.ACTIVE, started.status)
        assertNotNull(started.accessTokenHash)
        // The link runs both ways: the local remoteId is the backend sessionId, and the backend
        // clientSessionId is the local id.
        val remote = stub.sessions().single()
        assertEquals(remote.sessionId, started.remoteId)
        assertEquals(started.id, remote.clientSessionId)
        assertEquals(started.deviceId, remote.deviceId)

        // A fix too coarse to use is refused; the next good one is stored and moves the last location.
        simulate(-23.5, -46.6, accuracy = 500f)
        simulate(-23.55, -46.63, accuracy = 8f)
        // The last latitude comes out as -23.55 with a single pending row, which shows the fix at
        // 500 accuracy was never stored.
        val moved = await { graph.sessions.loadSession(started.id)?.takeIf { it.lastLatitude != null } }
        assertEquals(-23.55, moved.lastLatitude!!, 0.0)
        assertEquals(-46.63, moved.lastLongitude!!, 0.0)
        // The argument 50 caps the rows read, and single asserts exactly one pending row.
        val stored = runBlocking { graph.sessions.listPendingLocations(50) }.single()
        assertEquals(-23.55, stored.latitude, 0.0)
        await { graph.coordinator.status.value.locationTrackerState.takeIf { it == "TRACKING" } }
        assertEquals(started.id, graph.coordinator.status.value.session?.id)

        // The worker's use cases: the session is already synced, the pending location goes out.
        assertTrue(runBlocking { graph.syncSession() } is EmergencySessionResult.Success)
        assertEquals(1, runBlocking { graph.syncLocations() })
        assertEquals(stored.id, stub.session(remote.sessionId).locations().single().clientLocationId)
        assertTrue(runBlocking { graph.sessions.listPendingLocations(50) }.isEmpty())

        // Resolving finishes the session both locally and on the backend and stops the tracker.
        // The journey returns to PREPARING, the state the emergency was triggered from.
        graph.command(JourneyCommand.ResolveEmergency)
        assertEquals(JourneyState.PREPARING, graph.orchestrator.status.value.currentState)
        val finished = await { graph.sessions.loadSession(started.id)?.takeIf { it.status == EmergencySessionStatus.FINISHED } }
        assertEquals(EmergencySyncStatus.SYNCED, finished.syncStatus)
        assertNull(runBlocking { graph.sessions.loadActiveSession() })
        assertTrue(stub.session(remote.sessionId).isFinished)
        await { graph.coordinator.status.value.locationTrackerState.takeIf { it == "IDLE" } }
    }

    @Test
    fun fixRecordedBeforeBackendAnswersStaysOnSyncedSession() {
        val stub = BackendStub.start(0, 1).also { stubs += it }
        val graph = Graph(stub.baseUrl())
        graph.coordinator.start()
        graph.command(JourneyCommand.StartJourney)
        // A fresh cached fix, which the tracker records as soon as it starts. Robolectric's one-shot
        // current-location request hands back only a fix under 10 s old on the system clock, so after
        // 11 s the cached fix is recorded once.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -25.4
                longitude = -49.3
                accuracy = 6f
                // Stamped with the current wall-clock time so the fix is still fresh when the
                // one-shot request reads it.
                time = System.currentTimeMillis()
            },
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // The stub answers the start only once it can take its own lock, so the fix is recorded first.
        val session = synchronized(stub) {
            graph.command(JourneyCommand.TriggerEmergency)
            await { graph.coordinator.status.value.locationTrackerState.takeIf { it == "TRACKING" } }
            runBlocking { graph.sessions.loadActiveSession() }!!
        }
        // The fix is already counted on the local session while the stub is still held by the
        // lock.
        assertEquals(1, session.localLocationCount)

        // Once the lock is released the stub answers. The synced session keeps the earlier fix as
        // its last location and count, and the location stays pending because syncLocations is not
        // run.
        val synced = await { graph.sessions.loadSession(session.id)?.takeIf { it.syncStatus == EmergencySyncStatus.SYNCED } }
        assertEquals(EmergencySessionStatus.ACTIVE, synced.status)
        assertEquals(-25.4, synced.lastLatitude!!, 0.0)
        assertEquals(1, synced.localLocationCount)
        assertEquals(1, runBlocking { graph.sessions.listPendingLocations(50) }.size)
    }

    @Test
    fun fixStillRecordingWhenEmergencyIsResolvedLeavesTrackerIdle() {
        val stub = BackendStub.start(0, 1).also { stubs += it }
        val graph = Graph(stub.baseUrl())
        graph.coordinator.start()
        graph.command(JourneyCommand.StartJourney)
        graph.command(JourneyCommand.TriggerEmergency)
        val session = await { graph.sessions.loadActiveSession()?.takeIf { it.syncStatus == EmergencySyncStatus.SYNCED } }
        // Set before the fix, so the recording of this fix blocks inside its scheduler call.
        holdNextSchedule.set(true)
        simulate(-23.55, -46.63, accuracy = 8f)
        // The session is non-null, so this returns as soon as the flag is cleared, that is once
        // the held scheduler call has started waiting.
        await { session.takeIf { !holdNextSchedule.get() } }
        // Resolves while that recording is still blocked, so the tracker stops with the recording
        // unfinished.
        graph.command(JourneyCommand.ResolveEmergency)
        await { graph.coordinator.status.value.locationTrackerState.takeIf { it == "IDLE" } }

        // The held recording finishes after the stop: the tracker of the resolved emergency stays idle.
        val scheduledBefore = scheduled.get()
        releaseSchedule.countDown()
        // The counter rises only after the held call returns, so this waits for the late recording
        // to complete.
        await { scheduled.get().takeIf { it > scheduledBefore } }
        // About half a second of idling in 25 steps of 20 ms, checking at each step that the
        // finished recording has not restarted tracking.
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            assertEquals("IDLE", graph.coordinator.status.value.locationTrackerState)
        }
    }

    @Test
    fun backendDownKeepsSessionActiveLocallyAndSyncLaterSendsIt() {
        // Opens and closes a socket to get a free loopback port. Nothing listens there, so backend
        // calls fail until a stub is started on that same port later.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val graph = Graph("http://127.0.0.1:$port")
        graph.coordinator.start()
        graph.command(JourneyCommand.StartJourney)
        graph.command(JourneyCommand.TriggerEmergency)

        // With the backend unreachable the session stays active locally, marked FAILED_RETRYABLE,
        // with no remote id.
        val pending = await {
            graph.sessions.loadActiveSession()?.takeIf { it.syncStatus == EmergencySyncStatus.FAILED_RETRYABLE }
        }
        assertEquals(EmergencySessionStatus.ACTIVE, pending.status)
        assertNull(pending.remoteId)
        // At least one scheduler call must follow the failed start before the test goes on.
        await { scheduled.get().takeIf { it >= 1 } }
        // The first fix reaches both the update listener and the one-shot current-location request.
        simulate(-22.9, -43.2, accuracy = 10f)
        // One simulated fix is expected to produce two pending rows, the two deliveries the
        // comment above describes.
        val locations = await { graph.sessions.listPendingLocations(50).takeIf { it.size == 2 } }

        // Backend still down: the session sync fails (the worker retries) and the location stays pending.
        assertTrue(runBlocking { graph.syncSession() } is EmergencySessionResult.Failure)
        // Returns 0: no location is sent while the session has no backend id.
        assertEquals(0, runBlocking { graph.syncLocations() })

        val stub = BackendStub.start(port, 1).also { stubs += it }
        // Now the session sync creates the backend session, using the pending session's local id
        // as its clientSessionId.
        assertTrue(runBlocking { graph.syncSession() } is EmergencySessionResult.Success)
        val synced = runBlocking { graph.sessions.loadActiveSession() }!!
        assertEquals(EmergencySyncStatus.SYNCED, synced.syncStatus)
        assertEquals(stub.sessions().single().sessionId, synced.remoteId)
        assertEquals(pending.id, stub.sessions().single().clientSessionId)
        // Both pending rows go out and appear on the backend under their local ids.
        assertEquals(2, runBlocking { graph.syncLocations() })
        assertEquals(locations.map { it.id }.toSet(), stub.sessions().single().locations().map { it.clientLocationId }.toSet())

        graph.command(JourneyCommand.ResolveEmergency)
        await { graph.sessions.loadSession(pending.id)?.takeIf { it.status == EmergencySessionStatus.FINISHED } }
        assertTrue(stub.sessions().single().isFinished)
    }

    @Test
    fun restartedServiceRecoversActiveSession() {
        val stub = BackendStub.start(0, 1).also { stubs += it }
        val first = Graph(stub.baseUrl())
        first.coordinator.start()
        first.command(JourneyCommand.StartJourney)
        first.command(JourneyCommand.TriggerEmergency)
        // Waits until exactly one EMERGENCY_SESSION_LOCAL_CREATED event exists, which marks the
        // first graph's session as set up.
        await { first.security.listSecurityEvents().singleOrNull { it.type == SecurityEventType.EMERGENCY_SESSION_LOCAL_CREATED } }
        val session = runBlocking { first.sessions.loadActiveSession() }!!
        assertEquals(EmergencySyncStatus.SYNCED, session.syncStatus)
        // Stops the first graph's coordinator and tracker and closes its database, leaving the
        // active session stored.
        first.close()
        val scheduledBefore = scheduled.get()

        // The process is gone; the service comes back with a new graph over the same database.
        val second = Graph(stub.baseUrl())
        second.coordinator.start()
        // recover picks up the stored active session: it logs SESSION_RECOVERED, makes a scheduler
        // call and publishes the same session on the coordinator status.
        second.coordinator.recover()
        await { second.security.listSecurityEvents().singleOrNull { it.type == SecurityEventType.SESSION_RECOVERED } }
        assertTrue(scheduled.get() > scheduledBefore)
        assertEquals(session.id, await { second.coordinator.status.value.session }.id)
        simulate(-19.9, -43.9, accuracy = 5f)
        // One simulated fix again yields two pending rows, both on the recovered session.
        val locations = await { second.sessions.listPendingLocations(50).takeIf { it.size == 2 } }
        assertTrue(locations.all { it.sessionLocalId == session.id })

        // The journey recovered in EMERGENCY keeps the same session rather than starting a second one.
        second.command(JourneyCommand.RecoverJourney)
        assertEquals(JourneyState.EMERGENCY, second.orchestrator.status.value.currentState)
        // Recovering the journey logs a second EMERGENCY_SESSION_LOCAL_CREATED event. Yet the
        // active session id stays the same and the backend still holds a single session.
        await {
            second.security.listSecurityEvents()
                .filter { it.type == SecurityEventType.EMERGENCY_SESSION_LOCAL_CREATED }.takeIf { it.size == 2 }
        }
        assertEquals(session.id, runBlocking { second.sessions.loadActiveSession() }?.id)
        // Both locations recorded after the restart go to the backend session created before it.
        assertEquals(2, runBlocking { second.syncLocations() })
        assertEquals(session.remoteId, stub.sessions().single().sessionId)
        assertEquals(locations.map { it.id }.toSet(), stub.sessions().single().locations().map { it.clientLocationId }.toSet())
    }

    private fun simulate(latitude: Double, longitude: Double, accuracy: Float) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            // fixes is read here before the next line increments it. The first fix is stamped 60
            // 000 ms before now with an elapsed time of 6 s, and the second 54 000 ms before now
            // with 12 s.
            time = System.currentTimeMillis() - 60_000 + fixes * 6_000
            elapsedRealtimeNanos = ++fixes * 6_000_000_000L
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling the main looper delivers the fix to the tracker's listener before simulate
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Polls (idling the main looper) until [read] gives a non-null value; fails after 10 s. */
    private fun <T : Any> await(read: suspend () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Each poll runs read to completion in its own runBlocking, so suspend repository
            // calls can be used as conditions.
            runBlocking { read() }?.let { return it }
            // check throws an IllegalStateException carrying this message once the deadline has
            // passed with the condition still unmet.
            check(System.currentTimeMillis() < deadline) { "condition not met within 10 s" }
            // Sleeps 20 ms between polls to give the background coroutines and the stub's threads
            // time to move.
            Thread.sleep(20)
        }
    }
}

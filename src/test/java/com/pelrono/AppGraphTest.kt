/*
 * Robolectric tests that run the app's own Hilt graph: they fetch its singletons by reflection on
 * the generated component, build each foreground service from the intent its controller just
 * started, and read the posted notifications' text. Work that finishes asynchronously is checked
 * through awaitThat, which turns the main looper until a condition holds or 20 seconds pass. The
 * sync tests give each test its own WorkManager and follow the unique work
 * "emergency_session_sync" to the end, then compare the local repository with what the test
 * backend received.
 */
package com.pelrono

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.RecognitionService
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.security.EmergencyLocation
import com.pelrono.core.security.EmergencyRemoteResult
import com.pelrono.core.security.EmergencySession
import com.pelrono.core.security.EmergencySessionRemoteDataSource
import com.pelrono.core.security.EmergencySessionRepository
import com.pelrono.core.security.EmergencySessionStatus
import com.pelrono.core.security.EmergencySyncScheduler
import com.pelrono.core.security.EmergencySyncStatus
import com.pelrono.core.security.SecurityPhraseDetectorState
import com.pelrono.journey.JourneyOrchestrator
import com.pelrono.security.EmergencyLocationForegroundService
import com.pelrono.security.EmergencyLocationServiceController
import com.pelrono.security.SecurityPhraseForegroundService
import com.pelrono.security.SecurityPhraseMonitor
import com.pelrono.security.SecurityPhraseServiceController
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.reflect.ParameterizedType
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The app's own graph (the manifest's WorkstationApplication) with the services and the sync worker. */
@RunWith(RobolectricTestRunner::class)
class AppGraphTest {
    /**
     * A getter, so each access reads the application of the current test's sandbox.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun emergencyLocationServiceRunsCoordinatorAndSwitchesToEmergencyText() {
        val backend = TestBackend.stub
        val controller = singleton<EmergencyLocationServiceController>()
        // start() makes the shadow app record a started-service intent, and buildService is given
        // that very intent, so the service runs with what the controller sent.
        controller.start()
        val service = Robolectric.buildService(EmergencyLocationForegroundService::class.java, startedService())
            .create().startCommand(0, 1)
        // The notification is looked up by its id, 4103, which keeps this check apart from the
        // phrase service's notification 4102.
        assertEquals("Proteção ativa. Localização sendo registrada.", notificationText(4103))
        controller.markEmergencyTriggered()
        // The emergency text is checked only after the service gets a further start command that
        // carries the intent the controller has just started.
        service.withIntent(startedService()).startCommand(0, 2)
        assertEquals("Emergência ativa. Proteção local em andamento.", notificationText(4103))

        // The coordinator the service runs creates the emergency session when the journey enters EMERGENCY.
        val orchestrator = singleton<JourneyOrchestrator>()
        // Both commands go through the graph's singleton orchestrator, and the journey is started
        // before the emergency is triggered.
        runBlocking {
            orchestrator.handle(JourneyCommand.StartJourney)
            orchestrator.handle(JourneyCommand.TriggerEmergency)
        }
        val status = service.get().coordinator.status
        // The remote id arrives only after the coordinator's call to the backend, so the test
        // polls for it rather than asserting at once.
        awaitThat("session started on the backend") { status.value.session?.remoteId != null }
        // The backend must have stored the local session id as clientSessionId, which ties the two
        // records together.
        assertEquals(status.value.session!!.id, backend.session(status.value.session!!.remoteId).clientSessionId)

        controller.stop()
        assertEquals(EmergencyLocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
    }

    @Test
    fun phraseServiceStartsAndStopsMonitor() {
        TestBackend.stub
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With RECORD_AUDIO granted and a service registered for
        // RecognitionService.SERVICE_INTERFACE, the sandbox reports speech recognition as
        // available.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.voice"; name = "Recognizer" } },
        )
        val monitor = singleton<SecurityPhraseMonitor>()
        runBlocking {
            // A saved phrase and an active journey are set up before the phrase service is
            // started.
            monitor.savePhrase("Socorro agora")
            singleton<JourneyOrchestrator>().handle(JourneyCommand.StartJourney)
        }

        val controller = singleton<SecurityPhraseServiceController>()
        controller.start()
        val service = Robolectric.buildService(SecurityPhraseForegroundService::class.java, startedService())
            .create().startCommand(0, 1)
        assertEquals("Proteção da jornada ativa", notificationText(4102))
        // Listening counts as proven once the latest recognizer has received a start intent, which
        // can take several looper turns.
        awaitThat("recognizer listening") {
            ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null
        }
        assertTrue(monitor.status.value.shouldListen)

        controller.stop()
        assertEquals(SecurityPhraseForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        // The monitor settles after stop and destroy, so the test waits until it no longer listens
        // and its detector is back to Idle.
        awaitThat("monitor stopped") {
            !monitor.status.value.shouldListen && monitor.status.value.detectorState == SecurityPhraseDetectorState.Idle
        }
    }

    @Test
    fun syncWorkerSendsPendingSessionAndLocationsToBackend() {
        val backend = TestBackend.stub
        // Created before scheduling, so that the worker runs in this test's graph.
        val work = appWorkManager()
        val repository = singleton<EmergencySessionRepository>()
        val now = Instant.now()
        // The session has no remoteId, so the backend session that is checked below can only come
        // from the worker.
        val session = EmergencySession(
            id = "local-session", driverId = "local-driver", deviceId = "device", journeyId = "journey",
            startedAt = now, status = EmergencySessionStatus.ACTIVE, syncStatus = EmergencySyncStatus.PENDING,
            createdAt = now, updatedAt = now,
        )
        runBlocking {
            repository.createSessionIfAbsent(session)
            repository.insertLocation(
                EmergencyLocation(
                    id = "location-1", sessionLocalId = session.id, latitude = -23.55, longitude = -46.63,
                    accuracyMeters = 5f, capturedAt = now, receivedAt = now, syncStatus = EmergencySyncStatus.PENDING,
                ),
            )
        }

        singleton<EmergencySyncScheduler>().schedule()
        // The test polls until the single work item under that unique name has finished, and only
        // then does it require SUCCEEDED.
        awaitThat("sync worker finished") {
            work.getWorkInfosForUniqueWork("emergency_session_sync").get().singleOrNull()?.state?.isFinished == true
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosForUniqueWork("emergency_session_sync").get().single().state)

        val stored = runBlocking { repository.loadSession(session.id) }
        assertEquals(EmergencySyncStatus.SYNCED, stored?.syncStatus)
        val remote = backend.session(stored?.remoteId)
        assertNotNull(remote)
        assertEquals(session.id, remote.clientSessionId)
        assertEquals(listOf("location-1"), remote.locations().map { it.clientLocationId })
        // Nothing is left pending: asking for up to 50 pending locations returns an empty list.
        assertTrue(runBlocking { repository.listPendingLocations(50) }.isEmpty())
    }

    @Test
    fun locationRecordedWhileSyncRunsIsSentByTheNextRun() {
        val backend = TestBackend.stub
        val work = appWorkManager()
        val repository = singleton<EmergencySessionRepository>()
        val now = Instant.now()
        val local = EmergencySession(
            id = "running-sync-session", driverId = "local-driver", deviceId = "device", journeyId = "journey",
            startedAt = now, status = EmergencySessionStatus.ACTIVE, syncStatus = EmergencySyncStatus.PENDING,
            createdAt = now, updatedAt = now,
        )
        // Started on the backend directly and then stored as SYNCED with its remoteId, so the
        // worker begins from a session that is already synced.
        val started = runBlocking { singleton<EmergencySessionRemoteDataSource>().startSession(local) }
        val remoteId = (started as EmergencyRemoteResult.Started).remoteStart.remoteId
        // Each call builds a PENDING location of this session with fresh timestamps; the two
        // locations differ only by id.
        fun location(id: String) = EmergencyLocation(
            id = id, sessionLocalId = local.id, latitude = -23.55, longitude = -46.63,
            accuracyMeters = 5f, capturedAt = Instant.now(), receivedAt = Instant.now(), syncStatus = EmergencySyncStatus.PENDING,
        )
        runBlocking {
            repository.createSessionIfAbsent(local.copy(remoteId = remoteId, syncStatus = EmergencySyncStatus.SYNCED))
            repository.insertLocation(location("location-1"))
        }

        val scheduler = singleton<EmergencySyncScheduler>()
        // The stand-in answers the worker's location call only once it can take its own lock.
        synchronized(backend) {
            scheduler.schedule()
            // location-1 leaving the pending list shows that the worker has taken it and is
            // blocked on the backend.
            awaitThat("location-1 marked syncing") { runBlocking { repository.listPendingLocations(50) }.isEmpty() }
            runBlocking { repository.insertLocation(location("location-2")) }
            scheduler.schedule()
        }
        // Both conditions must hold together: every run under that name has finished and nothing
        // is pending, so location-2 was sent by a later run.
        awaitThat("sync work finished with nothing pending") {
            work.getWorkInfosForUniqueWork("emergency_session_sync").get().all { it.state.isFinished } &&
                runBlocking { repository.listPendingLocations(50) }.isEmpty()
        }

        // The order shows location-1 came from the first run and location-2 from the one after it.
        assertEquals(listOf("location-1", "location-2"), backend.session(remoteId).locations().map { it.clientLocationId })
    }

    /**
     * Hilt joins entry points into the component only when it compiles main, so one declared in this file
     * would not be part of it; the graph's singletons are read from the generated component's providers.
     */
    private inline fun <reified T> singleton(): T {
        val component = (app as GeneratedComponentManager<*>).generatedComponent()
        // The first declared field with exactly one type argument equal to T is taken; if no field
        // matches, first throws NoSuchElementException.
        val field = component.javaClass.declaredFields.first {
            (it.genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull() == T::class.java
        }
        // The field is not public, so access has to be opened before it is read.
        field.isAccessible = true
        return (field.get(component) as javax.inject.Provider<*>).get() as T
    }

    /**
     * WorkManager's instance outlives a test's app in the sandbox and would run the worker in the first test's
     * graph, so each test binds one to its own app, configured as the manifest's WorkManagerInitializer does.
     */
    private fun appWorkManager(): WorkManager =
        WorkManagerImpl(app, Configuration.Builder().build()).also { WorkManagerImpl.setDelegate(it) }

    /**
     * Each call takes the next recorded started-service intent, so it has to follow the matching
     * controller.start().
     */
    private fun startedService(): Intent = shadowOf(app).nextStartedService

    /**
     * Null when no notification with that id is posted or when it has no text.
     */
    private fun notificationText(id: Int): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun awaitThat(what: String, condition: () -> Boolean) {
        // 20_000_000_000 ns is a 20 second deadline, and it is checked only after a failed
        // condition.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out waiting for: $what" }
            // Runs the main looper's pending tasks, then sleeps 10 ms so background threads can
            // progress before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

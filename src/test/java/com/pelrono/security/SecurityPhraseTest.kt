/*
 * Exercises SecurityPhraseMonitor end to end under Robolectric, together with the security
 * coordinator, the journey orchestrator, phrase settings, the detector with its speech engine and
 * the emergency location service controller. All of these share one database and are built as
 * SecurityModule builds them. Speech input comes from ShadowSpeechRecognizer callbacks triggered
 * by the test. The engine drives the recognizer on the main looper, so suspending calls run on
 * Dispatchers.Default while the test thread keeps idling that looper. The tests cover saving and
 * masking the phrase, the controlled test and its 8 s timeout, listening resuming after a test or
 * a monitoring restart, and the emergency trigger.
 */
package com.pelrono.security

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.pelrono.core.journey.JourneyCommand
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.security.SecurityEventType
import com.pelrono.core.security.SecurityPhraseConfiguration
import com.pelrono.core.security.SecurityPhraseDetectorState
import com.pelrono.di.SecurityModule
import com.pelrono.di.WorkstationModule
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SecurityPhraseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val clock = WorkstationModule.provideClock()
    private val idGenerator = WorkstationModule.provideIdGenerator()
    private val database = WorkstationModule.provideDatabase(app)
    private val securityRepository = SecurityModule.provideSecurityRepository(database)
    private val permissionChecker = SecurityModule.provideSecurityPermissionChecker(app, clock)
    private val coordinator = SecurityModule.provideSecurityCoordinator(
        securityRepository,
        permissionChecker,
        SecurityModule.provideSecurityEvaluator(),
        SecurityModule.provideSecurityReleaseGate(),
        SecurityModule.provideEmergencyContactValidator(),
        clock,
        idGenerator,
    )
    /**
     * The journey policy gets a readiness provider built from the same coordinator, so the journey
     * and the security gate share one source.
     */
    private val orchestrator = WorkstationModule.provideJourneyOrchestrator(
        WorkstationModule.provideJourneyRepository(database),
        WorkstationModule.provideRideRepository(database),
        WorkstationModule.provideJourneyStateMachine(),
        WorkstationModule.provideJourneyPolicy(
            SecurityModule.provideSecurityReadinessProvider(coordinator),
            WorkstationModule.provideBuildInfo(),
        ),
        WorkstationModule.provideJourneyRuntime(clock, idGenerator),
    )
    private val settings = SecurityModule.provideSecurityPhraseSettingsRepository(app)
    /**
     * The cast throws if the provider returns any other detector type; the tests read
     * detector.state directly.
     */
    private val detector = SecurityModule.provideSecurityPhraseDetector(SecurityModule.provideSpeechRecognitionEngine(app))
        as SecurityPhraseDetectorImpl
    private val locationService = SecurityModule.provideEmergencyLocationForegroundServiceController(app)
    /**
     * This monitor is built with the module's own dispatcher; the second test builds its own
     * monitor on Dispatchers.Main instead.
     */
    private val monitor = SecurityModule.provideSecurityPhraseMonitor(
        settings, permissionChecker, detector, orchestrator, securityRepository, locationService, clock, idGenerator,
    )

    /** Idles the main looper (the engine drives SpeechRecognizer on it) until [condition] holds, 10 s at most. */
    private fun idleUntil(condition: () -> Boolean) {
        // The deadline uses wall-clock nanoTime, so it is independent of Robolectric's paused
        // clock.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Condition not reached in 10 s" }
            // Idling runs only the tasks already posted to the looper; the 5 ms sleep gives
            // background coroutines time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Runs [block] off the main thread, idling the main looper meanwhile. */
    private fun <T> call(block: suspend () -> T): T {
        // Main-looper work that the block posts only runs when the test thread idles, so the test
        // thread polls for completion instead of blocking on the result.
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        idleUntil { result.isCompleted }
        // The deferred is already complete here, so await returns at once or rethrows the block's
        // failure.
        return runBlocking { result.await() }
    }

    private fun grantMicrophoneWithRecognizer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognitionService = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply {
                packageName = "com.example.speech"
                name = "com.example.speech.RecognitionService"
            }
        }
        // Registers a service for the RecognitionService intent, so the package manager reports a
        // speech recognizer as available.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognitionService)
    }

    /** The recognizer the engine created, once the detector reached Listening through onReadyForSpeech. */
    private fun listeningRecognizer(): ShadowSpeechRecognizer {
        idleUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // The latest recognizer is fetched on each call, so if the engine creates a new one, later
        // calls pick it up.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Repeated until the detector's event collector has picked it up.
        idleUntil {
            // The detector reaches Listening only through onReadyForSpeech, so the callback is
            // fired again on every poll until the detector's state shows it.
            recognizer.triggerOnReadyForSpeech(Bundle())
            detector.state.value == SecurityPhraseDetectorState.Listening
        }
        return recognizer
    }

    /**
     * Builds a results bundle shaped like the recognizer's own, with a single candidate.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * listSecurityEvents suspends, so it goes through call to keep the main looper serviced.
     */
    private fun storedEventTypes() = call { securityRepository.listSecurityEvents() }.map { it.type }

    @Test
    fun phraseIsSavedNormalizedAndShownMaskedWhileBlankIsRejected() {
        // The phrase is lowercased and its punctuation dropped: "Socorro, agora!" becomes "socorro
        // agora". The mask keeps the first and last letter of each word: the seven letters of
        // "socorro" become s*****o, and "agora" becomes a***a.
        assertEquals(
            SecurityPhraseSaveResult.Saved(phrase = "socorro agora", maskedPhrase = "s*****o a***a"),
            call { monitor.savePhrase("Socorro, agora!") },
        )
        // Only the normalized phrase is stored.
        assertEquals(SecurityPhraseConfiguration("socorro agora"), call { settings.loadConfiguration() })
        assertEquals("s*****o a***a", monitor.status.value.maskedPhrase)
        assertTrue(SecurityEventType.SECURITY_PHRASE_CONFIGURED in storedEventTypes())

        // "  ?! " is empty once punctuation and spaces are removed, so it is rejected.
        assertEquals(
            SecurityPhraseSaveResult.Rejected("Informe uma palavra ou frase de segurança."),
            call { monitor.savePhrase("  ?! ") },
        )
        // The rejected save left the earlier phrase in place.
        assertEquals("socorro agora", call { settings.loadConfiguration() }?.phrase)
    }

    @Test
    fun controlledTestReportsRecognizedAndNotRecognizedAfterEightSeconds() {
        // The arguments SecurityModule passes, on the main looper so the 8 s timeout follows Robolectric's clock.
        val monitor = SecurityPhraseMonitor(
            settings, permissionChecker, detector, orchestrator, securityRepository, locationService, clock, idGenerator,
            dispatcher = Dispatchers.Main,
        )
        call { monitor.savePhrase("Socorro, agora!") }
        // Without RECORD_AUDIO the test is refused before any recognizer is created, even though a
        // phrase is saved.
        assertEquals(SecurityPhraseTestResult.Rejected("Permita o acesso ao microfone."), call { monitor.testPhrase() })

        grantMicrophoneWithRecognizer()
        // As JourneyViewModel.testSecurityPhrase: monitoring first, then the test.
        monitor.startMonitoring()
        assertEquals(SecurityPhraseTestResult.Started, call { monitor.testPhrase() })
        // The heard text differs in case and punctuation, yet it still counts as recognized.
        listeningRecognizer().triggerOnResults(results("Socorro agora"))
        idleUntil { monitor.status.value.controlledTestStatus == "Palavra reconhecida." }
        // The in-progress flag is cleared once the result is reported.
        assertEquals(false, monitor.status.value.controlledTestInProgress)
        // A controlled test never triggers the emergency.
        assertEquals(JourneyState.OFF, orchestrator.status.value.currentState)
        // Nothing was started, so the emergency location service did not run.
        assertNull(shadowOf(app).peekNextStartedService())

        // The second test gets a recognizer but never any results, so only the timeout can end it.
        assertEquals(SecurityPhraseTestResult.Started, call { monitor.testPhrase() })
        listeningRecognizer()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Teste em andamento. Fale sua palavra de segurança.", monitor.status.value.controlledTestStatus)
        // This advances Robolectric's clock by the full 8 s, which makes the timeout posted on the
        // main looper fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        idleUntil { monitor.status.value.controlledTestStatus == "Palavra não reconhecida." }
        monitor.stopMonitoring()
    }

    @Test
    fun protectionListensAgainAfterAControlledTestAndAMonitoringRestart() {
        grantMicrophoneWithRecognizer()
        call { monitor.savePhrase("Socorro, agora!") }
        // The journey moves to PREPARING, which is a state in which the monitor listens.
        call { orchestrator.handle(JourneyCommand.StartJourney) }
        monitor.startMonitoring()
        // The first recognizer's shadow is kept; its lastRecognizerIntent changes each time
        // listening starts again.
        val recognizer = listeningRecognizer()

        // A controlled test during the journey hands the detector back to the monitoring when it ends.
        assertEquals(SecurityPhraseTestResult.Started, call { monitor.testPhrase() })
        // A match during the controlled test does not trigger the emergency, as the PREPARING
        // check below confirms.
        listeningRecognizer().triggerOnResults(results("socorro agora"))
        idleUntil { monitor.status.value.controlledTestStatus == "Palavra reconhecida." }
        // The detector reaching Listening again shows that it was handed back to the monitoring.
        listeningRecognizer()
        assertEquals(JourneyState.PREPARING, orchestrator.status.value.currentState)

        // Monitoring stopped and started again at once, as a recreated service does, keeps listening.
        val session = recognizer.lastRecognizerIntent
        monitor.stopMonitoring()
        monitor.startMonitoring()
        // The main looper waits meanwhile, so the new start's sync is ready before the old stop is through.
        Thread.sleep(500)
        // This waits on the first recognizer, so the restart must start listening again on that
        // same instance.
        idleUntil { recognizer.lastRecognizerIntent !== session }
        listeningRecognizer()
        idleUntil { monitor.status.value.detectorState == SecurityPhraseDetectorState.Listening }
        // The monitor's own status agrees that it should keep listening.
        assertTrue(monitor.status.value.shouldListen)
        monitor.stopMonitoring()
    }

    @Test
    fun heardPhraseTriggersEmergencyWhileOtherWordsAndRecognizerErrorsKeepListening() {
        grantMicrophoneWithRecognizer()
        call { monitor.savePhrase("Socorro, agora!") }
        call { orchestrator.handle(JourneyCommand.StartJourney) }
        monitor.startMonitoring()
        val recognizer = listeningRecognizer()
        assertTrue(monitor.status.value.shouldListen)

        // Other words: no emergency, the recognizer is started again.
        var session = recognizer.lastRecognizerIntent
        // Words that do not match the phrase neither raise an emergency nor stop listening; a new
        // listening start follows.
        recognizer.triggerOnResults(results("bom dia"))
        idleUntil { recognizer.lastRecognizerIntent !== session }
        assertEquals(JourneyState.PREPARING, orchestrator.status.value.currentState)

        // A recognizer error restarts listening too.
        listeningRecognizer()
        session = recognizer.lastRecognizerIntent
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idleUntil { recognizer.lastRecognizerIntent !== session }
        // The error is recorded under its name, NO_MATCH.
        idleUntil { monitor.status.value.lastRecognizerError == "NO_MATCH" }
        assertNull(shadowOf(app).peekNextStartedService())

        // The phrase is embedded in a longer utterance with punctuation and still triggers the
        // emergency.
        listeningRecognizer().triggerOnResults(results("por favor, socorro agora"))
        idleUntil { orchestrator.status.value.currentState == JourneyState.EMERGENCY }
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        // nextStartedService consumes the entry that peekNextStartedService saw.
        assertEquals(
            EmergencyLocationForegroundService::class.java.name,
            shadowOf(app).nextStartedService.component?.className,
        )
        // EMERGENCY is not a listening state: listening stops.
        idleUntil { !monitor.status.value.shouldListen && detector.state.value == SecurityPhraseDetectorState.Idle }
        // Checks that the stored events include each of these types, covering the listening, the
        // error, the detection and the stop.
        assertTrue(
            storedEventTypes().containsAll(
                listOf(
                    SecurityEventType.SECURITY_PHRASE_LISTENING_STARTED,
                    SecurityEventType.SECURITY_PHRASE_DETECTOR_FAILED,
                    SecurityEventType.SECURITY_PHRASE_DETECTED,
                    SecurityEventType.SECURITY_PHRASE_LISTENING_STOPPED,
                ),
            ),
        )
        monitor.stopMonitoring()
    }
}

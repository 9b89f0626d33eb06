/*
 * Drives MainActivity under Robolectric on the app's Hilt graph, reading and tapping Compose nodes
 * through ComposeScreen. Permission dialogs are answered by replaying the activity result that
 * carries the platform's permission-result extras. Some tests launch the activity again to check
 * what carries over or what is offered once more. TestBackend.stub lets a test set the served
 * version and read the emergency sessions the app created.
 */
package com.pelrono

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.startup.InitializationProvider
import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState
import com.pelrono.di.WorkstationModule
import com.pelrono.security.EmergencyLocationForegroundService
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The app as a user drives it: MainActivity on the real Hilt graph, the backend stand-in, Compose nodes by tag. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Shared across tests, so a test that changes it, such as the version code, puts it back in
     * finally.
     */
    private val backend = TestBackend.stub
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var screen: ComposeScreen

    @Before
    fun startWorkManager() {
        // Creating androidx.startup's InitializationProvider runs the manifest's startup
        // initializers before each test, as app start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    private fun launch() {
        // Each call builds a new activity through setup() and a new ComposeScreen on it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = ComposeScreen(activity)
    }

    private fun tap(tag: String) {
        // Waits until the node is enabled, because click fails on a disabled node.
        screen.idle { screen.isEnabled(tag) }
        screen.click(tag)
    }

    /**
     * Compares the exact names and order of the latest permission request.
     */
    private fun assertRequested(vararg permissions: String) =
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

    /** Answers the app's pending permission dialog, which must ask for [permissions], granting those in [only] (all by default). */
    private fun grantRequested(vararg permissions: String, only: List<String> = permissions.asList()) {
        assertRequested(*permissions)
        // The request went out as an activity for result, so the reply is delivered to that
        // intent.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Granting in the sandbox first makes later permission checks agree with the result the
        // app receives.
        shadowOf(app).grantPermissions(*only.toTypedArray())
        shadowOf(activity).receiveResult(
            request,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    IntArray(permissions.size) { if (permissions[it] in only) PERMISSION_GRANTED else PERMISSION_DENIED },
                ),
        )
        screen.idle()
    }

    @Test
    fun idleScreenAsksPermissionsAndSavesAndTestsThePhrase() {
        launch()
        screen.waitFor("Pronto para acompanhar sua próxima jornada.")

        tap("microphone_permission_action")
        grantRequested(RECORD_AUDIO)
        screen.waitFor("Microfone: disponível")
        // No emergency session ever existed: none is reported as ended.
        assertFalse("Sessão de emergência encerrada" in screen.texts())
        screen.click("notification_permission_action")
        // The notification and location requests are checked but not answered.
        assertRequested(POST_NOTIFICATIONS)
        screen.click("location_permission_action")
        assertRequested(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

        // Spaces and punctuation alone leave nothing to save, so the first save is refused.
        screen.type("security_phrase_input", "  ?! ")
        screen.click("security_phrase_save")
        screen.idle { screen.text("security_phrase_status") == "Informe uma palavra ou frase de segurança." }
        screen.type("security_phrase_input", "Socorro, agora!")
        screen.click("security_phrase_save")
        screen.idle { screen.text("security_phrase_status") == "Palavra de segurança configurada." }
        // The phrase is shown masked: "socorro" has 7 letters and becomes s, five stars and o.
        screen.waitFor("Configuração: s*****o a***a")

        val recognizer = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "com.example.speech.Service" }
        }
        // A recognition service is registered only now, before the phrase test starts.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("socorro agora")) }
        screen.click("security_phrase_test")
        screen.idle {
            // Results are delivered on each pass once a recognizer exists, because it may not
            // exist the first time the condition runs.
            ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).triggerOnResults(heard) }
            screen.text("security_phrase_test_status") == "Palavra reconhecida."
        }
        tap("security_phrase_test")
        // The second test gets no results, and up to 12 seconds are allowed for the not-recognized
        // status.
        screen.idle(timeoutMillis = 12_000) { screen.text("security_phrase_test_status") == "Palavra não reconhecida." }

        // The backend serves the installed version, 1: no update is offered.
        assertFalse("Atualização disponível" in screen.texts())
    }

    @Test
    fun recoversPersistedJourneyAndOffersNewerVersion() {
        val database = WorkstationModule.provideDatabase(app)
        val now = Instant.now()
        // The journey is written straight to the database in AVAILABLE before launch, and this
        // handle is closed before the app opens the database.
        runBlocking {
            WorkstationModule.provideJourneyRepository(database).createJourney(
                JourneySession("persisted", JourneyState.AVAILABLE, now, now, now, null, true),
                JourneyEvent("e1", now, "persisted", JourneyEventType.JOURNEY_STARTED, JourneyState.OFF, JourneyState.AVAILABLE, JourneyEventResult.SUCCESS),
            )
        }
        database.close()
        // Served version 2 against the installed 1, so an update is offered; finally puts back 1
        // for later tests.
        backend.setVersionCode(2)
        try {
            launch()
            screen.waitFor("Atualização disponível")
            screen.clickText("Baixar APK")
            val download = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, download.action)
            // Downloading opens ACTION_VIEW on AppConfig.apkDownloadUrl and removes the prompt.
            assertEquals(AppConfig.apkDownloadUrl, download.dataString)
            assertFalse("Atualização disponível" in screen.texts())

            screen.idle { screen.hasNode("journey_active_title") }
            screen.click("technical_diagnostic_toggle")
            screen.waitFor("Jornada recuperada do último estado persistido.")
            assertTrue("Estado atual: Disponível" in screen.texts())
            assertTrue(screen.isEnabled("journey_pause"))

            launch()
            // A new launch offers the update again, and declining it starts no activity.
            screen.waitFor("Atualização disponível")
            screen.clickText("Agora não")
            assertFalse("Atualização disponível" in screen.texts())
            assertNull(shadowOf(app).nextStartedActivity)

            // Installed at the version the backend serves: nothing newer is offered.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
            launch()
            assertTrue(runCatching { screen.waitFor("Atualização disponível", timeoutMillis = 1_500) }.isFailure)
        } finally {
            backend.setVersionCode(1)
        }
    }

    @Test
    fun journeyGoesThroughGatePauseRidesAndEnd() {
        launch()
        tap("journey_start")
        // Audio with approximate location only: location is asked once more, and coarse alone starts the journey.
        grantRequested(RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, only = listOf(RECORD_AUDIO, ACCESS_COARSE_LOCATION))
        // The second request names only location, since RECORD_AUDIO is already granted, and
        // coarse is granted again.
        grantRequested(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, only = listOf(ACCESS_COARSE_LOCATION))
        screen.waitFor("Jornada iniciada em preparação.")

        // No notification permission and no contact: the gate refuses the preparation.
        tap("journey_complete_preparation")
        screen.waitFor("Gate de Segurança não está pronto.")
        screen.click("technical_diagnostic_toggle")
        assertTrue(screen.hasNode("technical_diagnostic"))
        screen.waitFor("Gate: NOT_READY")
        // Counting 1 checks that the contact line appears exactly once among the texts.
        assertEquals(1, screen.texts().count { it == "Contato de emergência: PENDING" })

        screen.typeLabeled("Nome do contato", "Ana Souza")
        screen.typeLabeled("Telefone do contato", "123")
        screen.clickText("Salvar contato")
        // A three-digit number is refused as INVALID_PHONE.
        screen.waitFor("Contato inválido: INVALID_PHONE.")
        screen.typeLabeled("Telefone do contato", "+55 (11) 91234-5678")
        screen.clickText("Salvar contato")
        // The stored number keeps the plus and the digits and drops spaces, parentheses and the
        // dash.
        screen.waitFor("Telefone: +5511912345678")
        assertTrue("Principal: Ana Souza" in screen.texts())

        tap("notification_permission_action")
        grantRequested(POST_NOTIFICATIONS)
        // With notifications granted and a contact saved, the gate turns READY.
        screen.waitFor("Gate: READY")
        assertTrue(screen.texts().containsAll(listOf("Notificações: PASSED", "Contato de emergência: PASSED")))
        tap("journey_complete_preparation")
        screen.waitFor("Preparação liberada pelo gate de Segurança.")
        tap("journey_pause")
        screen.waitFor("Jornada pausada.")
        tap("journey_resume")
        screen.waitFor("Jornada retomada.")

        screen.type("ride_origin", "Centro")
        screen.type("ride_destination", "Aeroporto")
        screen.type("ride_fare", "abc")
        tap("ride_create")
        // A fare of letters is refused, while "25,50" with a comma is accepted.
        screen.waitFor("Dados da corrida inválidos.")
        screen.type("ride_fare", "25,50")
        tap("ride_create")
        screen.waitFor("Corrida criada para análise.")
        tap("ride_cancel")
        // After cancelling, a ride can be created again.
        screen.waitFor("Corrida cancelada.")
        tap("ride_create")
        screen.waitFor("Corrida criada para análise.")
        // waitFor matches by containment, so this passes for any text that begins "Valor bruto:
        // 25".
        screen.waitFor("Valor bruto: 25")
        // Confirm, start and finish are tapped in this order, each waiting for its own message.
        for ((tag, message) in listOf(
            "ride_confirm" to "Corrida confirmada.", "ride_start" to "Corrida iniciada.", "ride_finish" to "Corrida finalizada.",
        )) {
            tap(tag)
            screen.waitFor(message)
        }
        // A history line ending in " - RIDE_FINISHED" shows the finish was recorded.
        screen.idle { screen.texts().any { it.endsWith(" - RIDE_FINISHED") } }

        tap("journey_end")
        screen.idle { screen.hasNode("journey_start") }
        screen.waitFor("Estado atual: Desligada")
        assertTrue("Jornada encerrada." in screen.texts())
        screen.click("technical_diagnostic_toggle")
        // The diagnostic was opened earlier in this test, so this second toggle hides it.
        assertFalse(screen.hasNode("technical_diagnostic"))
    }

    @Test
    fun emergencyStartsFromTheButtonIsSharedAndResolves() {
        // Permissions are granted up front so starting the journey asks for nothing, and location
        // is switched off for the settings check below.
        shadowOf(app).grantPermissions(RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // The backend keeps sessions from earlier tests, so this session is found as the single
        // one after the count taken first.
        val sessionsBefore = backend.sessions().size
        launch()
        tap("journey_start")
        screen.waitFor("Jornada iniciada em preparação.")

        tap("emergency_confirm")
        screen.waitFor("Emergência acionada.")
        assertTrue(screen.hasNode("emergency_active_title"))
        // Sharing becomes available asynchronously, and up to 10 seconds are allowed.
        screen.idle(timeoutMillis = 10_000) { screen.isEnabled("emergency_share") }
        val remote = backend.sessions().drop(sessionsBefore).single()
        screen.click("emergency_share")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text carries the backend's public link for this session id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("${AppConfig.backendBaseUrl}/emergency/session/${remote.sessionId}"))

        // Location is switched off: the app offers the location settings.
        screen.idle { screen.hasNode("location_settings_action") }
        screen.click("location_settings_action")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Cleared so that only services started after resolving are examined.
        shadowOf(app).clearStartedServices()
        tap("emergency_resolve")
        screen.waitFor("Emergência encerrada.")
        // The journey goes on, so its protection service is started again with its own text, not stopped.
        // It follows the emergency session's end, which may come after the message.
        val isProtection = { it: Intent -> it.component?.className == EmergencyLocationForegroundService::class.java.name }
        screen.idle(timeoutMillis = 10_000) { shadowOf(app).allStartedServices.any(isProtection) }
        val restarted = shadowOf(app).allStartedServices.single(isProtection)
        // The restart carries no action and is the only start of the protection service.
        assertNull(restarted.action)
        screen.idle { screen.isEnabled("journey_complete_preparation") }
        // The backend's session is checked as finished before the ended-session text.
        screen.idle { remote.isFinished }
        screen.waitFor("Sessão de emergência encerrada")
    }
}

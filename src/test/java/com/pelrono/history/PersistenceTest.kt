/*
 * Drives the Room repositories, built through WorkstationModule and SecurityModule, against the
 * workstation.db file under Robolectric. Before each test the file is deleted, and after it the
 * database that openDatabase recorded is closed, so tests share no rows. Each test writes through
 * repository methods and reads back through the load, observe (first emission) and list calls,
 * comparing whole domain objects, so every stored field must survive the round trip. The last test
 * writes a version-1 file by hand and checks that opening it keeps its rows and that the tables
 * added later accept writes.
 */
package com.pelrono.history

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyEventResult
import com.pelrono.core.journey.JourneyEventType
import com.pelrono.core.journey.JourneyRejectionReason
import com.pelrono.core.journey.JourneySession
import com.pelrono.core.journey.JourneyState
import com.pelrono.core.ride.Ride
import com.pelrono.core.ride.RideEvent
import com.pelrono.core.ride.RideEventResult
import com.pelrono.core.ride.RideEventType
import com.pelrono.core.ride.RideStatus
import com.pelrono.core.security.EmergencyContact
import com.pelrono.core.security.EmergencyContactValidationStatus
import com.pelrono.core.security.EmergencyLocation
import com.pelrono.core.security.EmergencySession
import com.pelrono.core.security.EmergencySessionStatus
import com.pelrono.core.security.EmergencySyncStatus
import com.pelrono.core.security.SecurityEvent
import com.pelrono.core.security.SecurityEventResult
import com.pelrono.core.security.SecurityEventType
import com.pelrono.core.security.SecurityRequirement
import com.pelrono.core.security.SecurityRequirementId
import com.pelrono.core.security.SecurityRequirementStatus
import com.pelrono.core.security.SecuritySeverity
import com.pelrono.di.SecurityModule
import com.pelrono.di.WorkstationModule
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Room repositories on the real database, built as WorkstationModule builds it, used as their callers use them. */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    /**
     * Read on each access, so it always gives the current test's application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by openDatabase so closeDatabase can close it; it stays null if a test opened nothing.
     */
    private var database: WorkstationDatabase? = null

    /**
     * All test times come from epoch millis, so instants written and read back compare equal.
     */
    private fun at(millis: Long): Instant = Instant.ofEpochMilli(millis)

    /**
     * Opens through the same provider the app uses, so its migrations and settings are the ones
     * under test. It also records the instance for closeDatabase.
     */
    private fun openDatabase(): WorkstationDatabase =
        WorkstationModule.provideDatabase(context).also { database = it }

    /**
     * Journey "j1", created and started at 1000 ms. Equal arguments build equal sessions, so an
     * assertion can rebuild the expected value instead of keeping the written one.
     */
    private fun journey(state: JourneyState, updatedAt: Long = 1_000, endedAt: Long? = null) =
        JourneySession("j1", state, at(1_000), at(1_000), at(updatedAt), endedAt?.let(::at), true)

    /**
     * The note comes from the id, so "e2" gets "nota e2" and no two events share a note.
     */
    private fun journeyEvent(id: String, millis: Long, type: JourneyEventType, from: JourneyState?, to: JourneyState?) =
        JourneyEvent(id, at(millis), "j1", type, from, to, JourneyEventResult.SUCCESS, note = "nota $id")

    @Before
    fun removeOldFile() {
        // Also needed by the migration test, which builds its own file at this path and relies on
        // none being there already.
        context.deleteDatabase("workstation.db")
    }

    @After
    fun closeDatabase() {
        // Safe call because a test may fail before openDatabase runs.
        database?.close()
    }

    @Test
    fun journeyRepositoryKeepsActiveJourneyAndItsEventsUntilEnded() = runBlocking {
        val repository = WorkstationModule.provideJourneyRepository(openDatabase())
        // A fresh database has no active journey.
        assertNull(repository.loadActiveJourney())

        val started = journeyEvent("e1", 1_000, JourneyEventType.JOURNEY_STARTED, JourneyState.OFF, JourneyState.PREPARING)
        // The session and its starting event are written together.
        repository.createJourney(journey(JourneyState.PREPARING), started)
        assertEquals(journey(JourneyState.PREPARING), repository.loadActiveJourney())

        val available = journeyEvent("e2", 2_000, JourneyEventType.JOURNEY_BECAME_AVAILABLE, JourneyState.PREPARING, JourneyState.AVAILABLE)
        // The stored session is replaced by the AVAILABLE one and the event is added.
        repository.updateJourneyState(journey(JourneyState.AVAILABLE, updatedAt = 2_000), available)
        val rejected = JourneyEvent(
            "e3", at(3_000), "j1", JourneyEventType.COMMAND_REJECTED, JourneyState.AVAILABLE, JourneyState.AVAILABLE,
            JourneyEventResult.REJECTED, JourneyRejectionReason.ACTIVE_JOURNEY_ALREADY_EXISTS, "rejeitado",
        )
        // recordEvent adds only an event; the session stays AVAILABLE.
        repository.recordEvent(rejected)
        // A rejection without an active journey is recorded with no journey id.
        repository.recordEvent(rejected.copy(id = "e0", journeyId = null, previousState = null, newState = null))

        assertEquals(journey(JourneyState.AVAILABLE, updatedAt = 2_000), repository.loadActiveJourney())
        assertEquals(journey(JourneyState.AVAILABLE, updatedAt = 2_000), repository.observeActiveJourney().first())
        // e0 has no journey id, so it is absent from j1's events. The comparison uses sets because
        // event order is not part of the contract here.
        assertEquals(setOf(started, available, rejected), repository.listEvents("j1").toSet())

        // An ended journey is no longer active, so a new one can start; its events stay listed.
        val ended = journeyEvent("e4", 4_000, JourneyEventType.JOURNEY_ENDED, JourneyState.ENDING, JourneyState.OFF)
        // State OFF with endedAt set is what marks this journey as ended.
        repository.updateJourneyState(journey(JourneyState.OFF, updatedAt = 4_000, endedAt = 4_000), ended)
        // Both the one-shot load and the flow's first value see the journey as ended.
        assertNull(repository.loadActiveJourney())
        assertNull(repository.observeActiveJourney().first())
        assertEquals(setOf(started, available, rejected, ended), repository.listEvents("j1").toSet())
    }

    @Test
    fun rideRepositoryWritesRideWithJourneyStateAndBothEvents() = runBlocking {
        val db = openDatabase()
        val journeys = WorkstationModule.provideJourneyRepository(db)
        val rides = WorkstationModule.provideRideRepository(db)
        // The journey that the ride refers to by id must exist in AVAILABLE before the ride is
        // created.
        journeys.createJourney(
            journey(JourneyState.AVAILABLE),
            journeyEvent("e1", 1_000, JourneyEventType.JOURNEY_STARTED, JourneyState.OFF, JourneyState.AVAILABLE),
        )
        val created = Ride("r1", "j1", at(2_000), null, null, "Centro", "Aeroporto", 12.5, null, 4_550, "", RideStatus.CREATED)
        val createdJourneyEvent = journeyEvent("e2", 2_000, JourneyEventType.RIDE_CREATED, JourneyState.AVAILABLE, JourneyState.ANALYZING_RIDE)
        val createdRideEvent = RideEvent("re1", at(2_000), "j1", "r1", RideEventType.RIDE_CREATED, null, RideStatus.CREATED, RideEventResult.SUCCESS, "Corrida manual criada.")
        // One call writes the journey's new state, the journey event, the ride and the ride event.
        // The checks below read each one back through its own repository.
        rides.createRideWithJourneyState(journey(JourneyState.ANALYZING_RIDE, 2_000), createdJourneyEvent, created, createdRideEvent)

        assertEquals(JourneyState.ANALYZING_RIDE, journeys.loadActiveJourney()?.state)
        // A ride in CREATED already counts as the journey's active ride.
        assertEquals(created, rides.loadActiveRide("j1"))
        assertEquals(created, rides.observeActiveRide().first())

        val started = created.copy(startedAt = at(3_000), durationMinutes = 25, status = RideStatus.STARTED)
        val startedRideEvent = RideEvent("re2", at(3_000), "j1", "r1", RideEventType.RIDE_STARTED, RideStatus.CREATED, RideStatus.STARTED, RideEventResult.SUCCESS)
        rides.updateRideWithJourneyState(
            journey(JourneyState.IN_TRIP, 3_000),
            journeyEvent("e3", 3_000, JourneyEventType.RIDE_STARTED, JourneyState.ANALYZING_RIDE, JourneyState.IN_TRIP),
            started,
            startedRideEvent,
        )
        assertEquals(started, rides.loadRide("r1"))
        // After starting, the ride is found both by its own id and as j1's active ride.
        assertEquals(started, rides.loadActiveRide("j1"))

        // A finished ride is closed: no active ride remains, so another one can be created.
        val finished = started.copy(finishedAt = at(4_000), notes = "ok", status = RideStatus.FINISHED)
        val finishedRideEvent = RideEvent("re3", at(4_000), "j1", "r1", RideEventType.RIDE_FINISHED, RideStatus.STARTED, RideStatus.FINISHED, RideEventResult.SUCCESS, "ok")
        rides.updateRideWithJourneyState(
            journey(JourneyState.POST_TRIP, 4_000),
            journeyEvent("e4", 4_000, JourneyEventType.RIDE_FINISHED, JourneyState.IN_TRIP, JourneyState.POST_TRIP),
            finished,
            finishedRideEvent,
        )
        assertEquals(finished, rides.loadRide("r1"))
        assertNull(rides.loadActiveRide("j1"))
        assertNull(rides.observeActiveRide().first())
        // Finishing the ride does not end the journey; it stays active in POST_TRIP.
        assertEquals(journey(JourneyState.POST_TRIP, 4_000), journeys.loadActiveJourney())
        assertEquals(setOf(createdRideEvent, startedRideEvent, finishedRideEvent), rides.listEvents("r1").toSet())
        // e1 came from createJourney and e2 to e4 from the ride calls; all four are listed under
        // j1. The ids are sorted because listing order is not asserted.
        assertEquals(listOf("e1", "e2", "e3", "e4"), journeys.listEvents("j1").map { it.id }.sorted())
    }

    @Test
    fun securityRepositoryKeepsOnePrimaryContactRequirementsAndEventsNewestFirst() = runBlocking {
        val repository = SecurityModule.provideSecurityRepository(openDatabase())
        // No contact is stored yet, so both load and observe give null.
        assertNull(repository.loadPrimaryEmergencyContact())
        assertNull(repository.observePrimaryEmergencyContact().first())

        val contact = EmergencyContact("c1", "Ana", "+5511999990000", EmergencyContactValidationStatus.VALID, true, at(1_000), at(1_000))
        repository.upsertEmergencyContact(contact)
        assertEquals(contact, repository.loadPrimaryEmergencyContact())
        // SecurityCoordinator saves again under the same id; the stored contact is replaced.
        val changed = contact.copy(name = "Ana Souza", phone = "+5511988887777", updatedAt = at(2_000))
        // Saving under an existing id replaces the row instead of adding a second contact.
        repository.upsertEmergencyContact(changed)
        assertEquals(changed, repository.loadPrimaryEmergencyContact())
        assertEquals(changed, repository.observePrimaryEmergencyContact().first())

        fun requirement(id: SecurityRequirementId, status: SecurityRequirementStatus, checkedAt: Long) = SecurityRequirement(
            id, id.name, "descrição", SecuritySeverity.BLOCKING, status, "motivo", "ação", true, at(checkedAt),
        )
        repository.upsertRequirements(
            listOf(
                requirement(SecurityRequirementId.EMERGENCY_CONTACT, SecurityRequirementStatus.BLOCKED, 1_000),
                requirement(SecurityRequirementId.POST_NOTIFICATIONS_PERMISSION, SecurityRequirementStatus.PENDING, 1_000),
            ),
        )
        val latest = setOf(
            requirement(SecurityRequirementId.EMERGENCY_CONTACT, SecurityRequirementStatus.PASSED, 2_000),
            requirement(SecurityRequirementId.POST_NOTIFICATIONS_PERMISSION, SecurityRequirementStatus.PASSED, 2_000),
        )
        // The second batch reuses both ids and replaces the first one.
        repository.upsertRequirements(latest.toList())
        assertEquals(latest, repository.listRequirements().toSet())
        // The size check catches duplicate rows that the set comparison above would merge.
        assertEquals(2, repository.listRequirements().size)

        val first = SecurityEvent("s1", at(1_000), SecurityEventType.SECURITY_EVALUATION_STARTED, SecurityEventResult.SUCCESS)
        val last = SecurityEvent("s2", at(3_000), SecurityEventType.EMERGENCY_CONTACT_UPDATED, SecurityEventResult.SUCCESS, contactId = "c1", note = "salvo")
        val middle = SecurityEvent("s3", at(2_000), SecurityEventType.SECURITY_GATE_BLOCKED, SecurityEventResult.REJECTED, SecurityRequirementId.EMERGENCY_CONTACT)
        // Recorded out of time order: s1 at 1000, s2 at 3000, s3 at 2000.
        listOf(first, last, middle).forEach { repository.recordSecurityEvent(it) }
        // Listed by occurrence time, newest first (s2 at 3000, s3 at 2000, s1 at 1000), not in
        // insertion order.
        assertEquals(listOf(last, middle, first), repository.listSecurityEvents())
    }

    @Test
    fun emergencySessionRepositoryTracksSessionLocationsAndSync() = runBlocking {
        val repository = WorkstationModule.provideEmergencySessionRepository(openDatabase())
        val session = EmergencySession(
            id = "es1", driverId = "local-driver", deviceId = "device", journeyId = "j1", startedAt = at(1_000),
            status = EmergencySessionStatus.STARTING, syncStatus = EmergencySyncStatus.PENDING, createdAt = at(1_000), updatedAt = at(1_000),
        )
        // When no session is active the given session is stored and returned.
        assertEquals(session, repository.createSessionIfAbsent(session))
        // A second start while one is active gets the first session back, not a new row.
        assertEquals(session, repository.createSessionIfAbsent(session.copy(id = "es2", startedAt = at(1_500))))
        assertEquals(session, repository.loadActiveSession())
        assertEquals(session, repository.observeActiveSession().first())

        val active = session.copy(
            remoteId = "remote-1", status = EmergencySessionStatus.ACTIVE, accessTokenHash = "hash",
            accessTokenExpiresAt = at(90_000), syncStatus = EmergencySyncStatus.SYNCED, updatedAt = at(1_200),
        )
        // updateSession replaces every field of the stored session, including the remote id and
        // token fields.
        repository.updateSession(active)
        assertEquals(active, repository.loadActiveSession())

        // Recorded as RecordEmergencyLocation does: the location, then the session's last location.
        val later = EmergencyLocation(
            id = "l1", sessionLocalId = "es1", sessionRemoteId = "remote-1", latitude = -23.55, longitude = -46.63,
            accuracyMeters = 8f, provider = "gps", altitudeMeters = 760.0, speedMetersPerSecond = 11f, bearingDegrees = 90f,
            capturedAt = at(5_000), receivedAt = at(5_100), syncStatus = EmergencySyncStatus.PENDING,
        )
        repository.insertLocation(later)
        // This call sets the session's last-location fields. The expected copy below shows
        // localLocationCount at 1 after one insertLocation.
        repository.updateSessionLastLocation("es1", -23.55, -46.63, 8f, "gps", 760f, 11f, at(5_000), at(5_100))
        // The non-null assertion makes the test fail here if the session row is missing.
        val moved = repository.loadSession("es1")!!
        assertEquals(
            active.copy(
                lastLatitude = -23.55, lastLongitude = -46.63, lastAccuracyMeters = 8f, lastProvider = "gps",
                lastSpeedMetersPerSecond = 11f, lastBearingDegrees = 90f, lastUpdatedAt = at(5_000),
                localLocationCount = 1, updatedAt = at(5_100),
            ),
            moved,
        )
        // Captured before l1 (4000 vs 5000 ms) but received after it (5200 vs 5100). The null
        // provider and altitude must also round-trip.
        val earlier = later.copy(id = "l2", capturedAt = at(4_000), receivedAt = at(5_200), provider = null, altitudeMeters = null)
        repository.insertLocation(earlier)
        // Only insertLocation ran since the last check, and the count rose from 1 to 2. So the
        // count is kept by insertLocation, not by updateSessionLastLocation.
        assertEquals(2, repository.loadSession("es1")?.localLocationCount)
        // l2 comes first although it was inserted second and received later. That ordering fits
        // only ascending capturedAt.
        assertEquals(listOf(earlier, later), repository.listPendingLocations(50))
        // With a limit of 1 only the earliest captured location is returned.
        assertEquals(listOf(earlier), repository.listPendingLocations(1))

        // Sync bookkeeping as SyncEmergencyLocations drives it.
        repository.markLocationSyncing("l1", at(6_000))
        repository.markLocationSyncing("l2", at(6_000))
        // Locations marked as syncing leave the pending list.
        assertEquals(emptyList<EmergencyLocation>(), repository.listPendingLocations(50))
        repository.markLocationSyncFailed("l1", at(6_100), "timeout", retryable = true)
        repository.markLocationSyncFailed("l2", at(6_100), "rejeitado", retryable = false)
        // A retryable failure puts l1 back in the pending list with attemptCount 1, the attempt
        // time and the error. The non-retryable failure keeps l2 out of the list.
        assertEquals(
            listOf(later.copy(syncStatus = EmergencySyncStatus.FAILED_RETRYABLE, attemptCount = 1, lastAttemptAt = at(6_100), lastError = "timeout")),
            repository.listPendingLocations(50),
        )
        repository.markLocationSyncing("l1", at(7_000))
        // A retry goes through syncing again before being marked synced, after which nothing is
        // pending.
        repository.markLocationsSynced(setOf("l1"))
        assertEquals(emptyList<EmergencyLocation>(), repository.listPendingLocations(50))

        val finished = repository.finishActiveSession(at(8_000), at(8_100))
        // Built from the stored row so the location and remote fields carry over. finishedAt takes
        // the first argument and updatedAt the second.
        val expected = repository.loadSession("es1")!!.copy(
            finishedAt = at(8_000), status = EmergencySessionStatus.FINISHING,
            syncStatus = EmergencySyncStatus.PENDING, updatedAt = at(8_100),
        )
        assertEquals(expected, finished)
        assertEquals(expected, repository.loadSession("es1"))
        // A FINISHING session no longer counts as active.
        assertNull(repository.loadActiveSession())
        assertNull(repository.observeActiveSession().first())
        // The finished session waits for background sync; finishing again finds nothing active.
        assertEquals(expected, repository.loadPendingSessionSync())
        // Nothing is active now, so finishing returns null and changes nothing.
        assertNull(repository.finishActiveSession(at(9_000), at(9_000)))
        // A later emergency creates a new session.
        val next = session.copy(id = "es3", startedAt = at(10_000))
        // Once the previous session is finished, createSessionIfAbsent stores the new one instead
        // of returning the old one.
        assertEquals(next, repository.createSessionIfAbsent(next))
        assertEquals(next, repository.loadActiveSession())
    }

    @Test
    fun databaseAtVersionOneOpensAtVersionFiveWithItsRows() = runBlocking {
        // Version 1 held only the journey tables: MIGRATION_1_2 and later steps create all others.
        val file = context.getDatabasePath("workstation.db")
        // The databases directory may not exist yet in a fresh sandbox.
        file.parentFile?.mkdirs()
        // use() closes the handwritten file before Room opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL(
                "CREATE TABLE `journeys` (`id` TEXT NOT NULL, `state` TEXT NOT NULL, `created_at_epoch_millis` INTEGER NOT NULL, `started_at_epoch_millis` INTEGER NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, `ended_at_epoch_millis` INTEGER, `is_internal_development` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            )
            old.execSQL(
                "CREATE TABLE `journey_events` (`id` TEXT NOT NULL, `occurred_at_epoch_millis` INTEGER NOT NULL, `journey_id` TEXT, `type` TEXT NOT NULL, `previous_state` TEXT, `new_state` TEXT, `result` TEXT NOT NULL, `rejection_reason` TEXT, `note` TEXT, PRIMARY KEY(`id`))",
            )
            // Room keeps its bookkeeping in room_master_table under row id 42, so the file is
            // given one to look like a file Room wrote.
            old.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            old.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, 'version-1')")
            // j1 is PAUSED with no end time, so it is active. j0 is OFF with an end time, so it is
            // ended. Only j1 should load as the active journey.
            old.execSQL("INSERT INTO journeys VALUES ('j1', 'PAUSED', 1000, 1000, 2000, NULL, 1)")
            old.execSQL("INSERT INTO journeys VALUES ('j0', 'OFF', 100, 100, 500, 500, 1)")
            old.execSQL(
                "INSERT INTO journey_events VALUES ('e1', 2000, 'j1', 'JOURNEY_PAUSED', 'AVAILABLE', 'PAUSED', 'SUCCESS', NULL, 'pausa')",
            )
            // user_version 1 makes Room run the migrations up to its current version when
            // provideDatabase opens the file.
            old.version = 1
        }

        val db = openDatabase()
        val journeys = WorkstationModule.provideJourneyRepository(db)
        // The migrated row maps back fully, with is_internal_development 1 read as true.
        assertEquals(
            JourneySession("j1", JourneyState.PAUSED, at(1_000), at(1_000), at(2_000), null, true),
            journeys.loadActiveJourney(),
        )
        assertEquals(
            listOf(JourneyEvent("e1", at(2_000), "j1", JourneyEventType.JOURNEY_PAUSED, JourneyState.AVAILABLE, JourneyState.PAUSED, JourneyEventResult.SUCCESS, note = "pausa")),
            journeys.listEvents("j1"),
        )
        // The tables added by the migrations take writes.
        val session = EmergencySession(
            id = "es1", driverId = "d", deviceId = "x", journeyId = "j1", startedAt = at(3_000),
            status = EmergencySessionStatus.STARTING, syncStatus = EmergencySyncStatus.PENDING, createdAt = at(3_000), updatedAt = at(3_000),
        )
        val sessions = WorkstationModule.provideEmergencySessionRepository(db)
        sessions.createSessionIfAbsent(session)
        sessions.insertLocation(
            EmergencyLocation(
                id = "l1", sessionLocalId = "es1", latitude = 1.0, longitude = 2.0, accuracyMeters = 3f, provider = "gps",
                capturedAt = at(3_100), receivedAt = at(3_200), syncStatus = EmergencySyncStatus.PENDING,
            ),
        )
        // A count of 1 shows that inserting into the migrated location table also updates the
        // migrated session row.
        assertEquals(1, sessions.loadActiveSession()?.localLocationCount)
    }
}

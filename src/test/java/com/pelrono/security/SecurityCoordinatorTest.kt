/*
 * Checks SecurityCoordinator, wired as SecurityModule builds it, against a database created from
 * the Robolectric application. The first test follows the release gate from NOT_READY to READY as
 * the notification permission is granted and a primary emergency contact is saved, and then
 * replaces that contact. The second test shows that invalid contacts are rejected with a reason
 * and not stored. Each check compares the coordinator's published status with what the repository
 * holds.
 */
package com.pelrono.security

import android.Manifest
import android.app.Application
import com.pelrono.core.security.SecurityEventType
import com.pelrono.core.security.SecurityPermissionId
import com.pelrono.core.security.SecurityPermissionStatus
import com.pelrono.core.security.SecurityReleaseGateStatus
import com.pelrono.core.security.SecurityRequirementId
import com.pelrono.core.security.SecurityRequirementStatus
import com.pelrono.di.SecurityModule
import com.pelrono.di.WorkstationModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityCoordinatorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val clock = WorkstationModule.provideClock()
    /**
     * The coordinator gets this same repository instance, so the helpers below read exactly the
     * rows the coordinator wrote.
     */
    private val repository = SecurityModule.provideSecurityRepository(WorkstationModule.provideDatabase(app))
    /**
     * The permission checker is built from the app, so a grant made later through shadowOf(app) is
     * seen on the next evaluation.
     */
    private val coordinator = SecurityModule.provideSecurityCoordinator(
        repository,
        SecurityModule.provideSecurityPermissionChecker(app, clock),
        SecurityModule.provideSecurityEvaluator(),
        SecurityModule.provideSecurityReleaseGate(),
        SecurityModule.provideEmergencyContactValidator(),
        clock,
        WorkstationModule.provideIdGenerator(),
    )

    /**
     * Maps each stored requirement id to its status; if an id were stored twice, associate keeps
     * the last one.
     */
    private fun storedRequirements() = runBlocking { repository.listRequirements() }.associate { it.id to it.status }

    private fun storedEventTypes() = runBlocking { repository.listSecurityEvents() }.map { it.type }

    @Test
    fun gateGoesFromNotReadyToReadyWithNotificationPermissionAndContact() = runBlocking {
        // On a fresh app there is neither a notification permission nor a contact, so the first
        // evaluation must block.
        assertEquals(SecurityReleaseGateStatus.NOT_READY, coordinator.evaluateSecurity().status)
        // This is read after evaluateSecurity returned, so it already holds that evaluation's
        // result and events.
        val blocked = coordinator.status.value
        assertEquals(SecurityReleaseGateStatus.NOT_READY, blocked.evaluation?.status)
        assertEquals(
            SecurityPermissionStatus.DENIED,
            blocked.permissions.single { it.id == SecurityPermissionId.POST_NOTIFICATIONS }.status,
        )
        // The comparison is exact, so these two must be the only stored requirements.
        assertEquals(
            mapOf(
                SecurityRequirementId.EMERGENCY_CONTACT to SecurityRequirementStatus.PENDING,
                SecurityRequirementId.POST_NOTIFICATIONS_PERMISSION to SecurityRequirementStatus.PENDING,
            ),
            storedRequirements(),
        )
        // containsAll ignores order and any extra events.
        assertTrue(
            blocked.events.map { it.type }.containsAll(
                listOf(
                    SecurityEventType.SECURITY_EVALUATION_STARTED,
                    SecurityEventType.SECURITY_GATE_BLOCKED,
                    SecurityEventType.SECURITY_EVALUATION_COMPLETED,
                ),
            ),
        )

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Only one of the two requirements passes, so the gate stays blocked; each requirement is
        // stored on its own.
        assertEquals(SecurityReleaseGateStatus.NOT_READY, coordinator.evaluateSecurity().status)
        assertEquals(SecurityRequirementStatus.PASSED, storedRequirements()[SecurityRequirementId.POST_NOTIFICATIONS_PERMISSION])
        assertEquals(SecurityRequirementStatus.PENDING, storedRequirements()[SecurityRequirementId.EMERGENCY_CONTACT])

        // Saving a valid contact normalizes the phone and re-evaluates the gate.
        val saved = coordinator.savePrimaryEmergencyContact("  Maria  ", "+55 (11) 98765-4321") as ContactSaveResult.Saved
        // The name is trimmed: "  Maria  " becomes "Maria".
        assertEquals("Maria", saved.contact.name)
        // Only the plus sign and digits survive: "+55 (11) 98765-4321" becomes "+5511987654321".
        assertEquals("+5511987654321", saved.contact.phone)
        // evaluateSecurity is not called again, so READY here shows that saving the contact
        // re-evaluated the gate.
        val ready = coordinator.status.value
        assertEquals(SecurityReleaseGateStatus.READY, ready.evaluation?.status)
        assertEquals(saved.contact.id, ready.primaryContact?.id)
        // The set of statuses collapses to the single value PASSED only if every stored
        // requirement passed.
        assertEquals(setOf(SecurityRequirementStatus.PASSED), storedRequirements().values.toSet())
        assertTrue(ready.events.map { it.type }.containsAll(listOf(SecurityEventType.EMERGENCY_CONTACT_CREATED, SecurityEventType.SECURITY_GATE_READY)))

        // A second save replaces the primary contact instead of adding one.
        coordinator.savePrimaryEmergencyContact("João", "11 3333-4444")
        // This loads straight from the repository, and !! fails the test if no contact is stored.
        val replaced = repository.loadPrimaryEmergencyContact()!!
        // The id stays the same, so the row was updated in place rather than added.
        assertEquals(saved.contact.id, replaced.id)
        // No country code is added: "11 3333-4444" becomes "1133334444".
        assertEquals("João" to "1133334444", replaced.name to replaced.phone)
        assertEquals("João", coordinator.status.value.primaryContact?.name)
        assertTrue(SecurityEventType.EMERGENCY_CONTACT_UPDATED in storedEventTypes())
    }

    @Test
    fun invalidContactIsRejectedWithItsReasonAndNotStored() = runBlocking {
        // A one-letter name is rejected, and the message carries the validator's reason code.
        assertEquals(
            ContactSaveResult.Rejected("Contato inválido: INVALID_NAME."),
            coordinator.savePrimaryEmergencyContact("M", "11 98765-4321"),
        )
        assertEquals(
            ContactSaveResult.Rejected("Contato inválido: INVALID_PHONE."),
            coordinator.savePrimaryEmergencyContact("Maria", "12-345"),
        )
        // Neither rejected save wrote a contact.
        assertNull(repository.loadPrimaryEmergencyContact())
        // This expects NOT_READY rather than null, so the status holds an evaluation here even
        // though this test never calls evaluateSecurity.
        assertEquals(SecurityReleaseGateStatus.NOT_READY, coordinator.status.value.evaluation?.status)
        assertTrue(SecurityEventType.EMERGENCY_CONTACT_CREATED !in storedEventTypes())
    }
}

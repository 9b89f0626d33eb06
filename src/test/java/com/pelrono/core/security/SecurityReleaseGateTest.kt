/*
 * Checks how SecurityReleaseGate.evaluate reduces a list of security requirements to one gate
 * status. Two helpers build requirements that differ only in id, severity and status, all checked
 * at one fixed instant, and statusOf runs a new gate over them with that same instant as the
 * evaluation time. The cases show that a blocking requirement that is not met outranks a pending
 * warning, and that an empty list is not ready.
 */
package com.pelrono.core.security

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class SecurityReleaseGateTest {
    /**
     * Used both as each requirement's check time and as the evaluation time, so time is the same
     * in every case.
     */
    private val now = Instant.parse("2026-01-01T00:00:00Z")

    /**
     * The name is the id's enum name and every other field is fixed, so only id, severity and
     * status change between cases.
     */
    private fun requirement(id: SecurityRequirementId, severity: SecuritySeverity, status: SecurityRequirementStatus) =
        SecurityRequirement(id, id.name, "", severity, status, "reason", "", true, now)

    private fun statusOf(vararg requirements: SecurityRequirement) =
        SecurityReleaseGate().evaluate(requirements.toList(), now).status

    @Test
    fun statusFollowsRequirementStatusesAndSeverities() {
        val notifications = SecurityRequirementId.POST_NOTIFICATIONS_PERMISSION
        val contact = SecurityRequirementId.EMERGENCY_CONTACT
        assertEquals(
            SecurityReleaseGateStatus.READY,
            statusOf(
                requirement(notifications, SecuritySeverity.BLOCKING, SecurityRequirementStatus.PASSED),
                requirement(contact, SecuritySeverity.WARNING, SecurityRequirementStatus.NOT_APPLICABLE),
            ),
        )
        // Only the warning requirement is still pending here, and that lowers the result to
        // DEGRADED, not NOT_READY.
        assertEquals(
            SecurityReleaseGateStatus.DEGRADED,
            statusOf(
                requirement(notifications, SecuritySeverity.BLOCKING, SecurityRequirementStatus.PASSED),
                requirement(contact, SecuritySeverity.WARNING, SecurityRequirementStatus.PENDING),
            ),
        )
        // A blocking requirement not met outranks a pending one.
        assertEquals(
            SecurityReleaseGateStatus.NOT_READY,
            statusOf(
                requirement(notifications, SecuritySeverity.BLOCKING, SecurityRequirementStatus.DEGRADED),
                requirement(contact, SecuritySeverity.WARNING, SecurityRequirementStatus.PENDING),
            ),
        )
        assertEquals(
            SecurityReleaseGateStatus.NOT_READY,
            statusOf(requirement(contact, SecuritySeverity.BLOCKING, SecurityRequirementStatus.BLOCKED)),
        )
        // With no requirements at all the gate reports NOT_READY, not READY.
        assertEquals(SecurityReleaseGateStatus.NOT_READY, statusOf())
    }
}

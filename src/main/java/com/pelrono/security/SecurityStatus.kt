/*
 * Snapshot of security state. Every field defaults to null or empty, so a status can be built
 * before any data has loaded.
 */
package com.pelrono.security

import com.pelrono.core.security.EmergencyContact
import com.pelrono.core.security.SecurityEvent
import com.pelrono.core.security.SecurityPermissionCheck
import com.pelrono.core.security.SecurityReleaseGateEvaluation

data class SecurityStatus(
    val evaluation: SecurityReleaseGateEvaluation? = null,
    val primaryContact: EmergencyContact? = null,
    val permissions: List<SecurityPermissionCheck> = emptyList(),
    val events: List<SecurityEvent> = emptyList(),
)

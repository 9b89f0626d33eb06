/*
 * One security event with its time, type and result; requirement, contact and note are optional
 * and default to null.
 */
package com.pelrono.core.security

import java.time.Instant

data class SecurityEvent(
    val id: String,
    val occurredAt: Instant,
    val type: SecurityEventType,
    val result: SecurityEventResult,
    val requirementId: SecurityRequirementId? = null,
    val contactId: String? = null,
    val note: String? = null,
)

/*
 * One recorded journey event with its type, outcome, optional state change and optional rejection
 * reason; journeyId may be null.
 */
package com.pelrono.core.journey

import java.time.Instant

data class JourneyEvent(
    val id: String,
    val occurredAt: Instant,
    val journeyId: String?,
    val type: JourneyEventType,
    val previousState: JourneyState?,
    val newState: JourneyState?,
    val result: JourneyEventResult,
    val rejectionReason: JourneyRejectionReason? = null,
    val note: String? = null,
)

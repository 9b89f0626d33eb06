/*
 * Immutable snapshot of one journey's state and timestamps.
 */
package com.pelrono.core.journey

import java.time.Instant

data class JourneySession(
    val id: String,
    val state: JourneyState,
    val createdAt: Instant,
    val startedAt: Instant,
    val updatedAt: Instant,
    val endedAt: Instant?,
    val isInternalDevelopment: Boolean,
) {
    /**
     * Derived from endedAt at construction and excluded from equals and copy.
     */
    val isEnded: Boolean = endedAt != null
}

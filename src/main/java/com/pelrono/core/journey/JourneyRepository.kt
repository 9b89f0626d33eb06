/*
 * Storage contract for the active journey and its event log; createJourney and updateJourneyState
 * each take the triggering event together with the session.
 */
package com.pelrono.core.journey

import kotlinx.coroutines.flow.Flow

interface JourneyRepository {
    fun observeActiveJourney(): Flow<JourneySession?>
    suspend fun loadActiveJourney(): JourneySession?
    suspend fun createJourney(journey: JourneySession, event: JourneyEvent)
    suspend fun updateJourneyState(journey: JourneySession, event: JourneyEvent)
    suspend fun recordEvent(event: JourneyEvent)
    suspend fun listEvents(journeyId: String): List<JourneyEvent>
}

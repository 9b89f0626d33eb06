/*
 * Adapts a JourneyDao to the JourneyRepository interface, converting domain sessions and events to
 * entities before each DAO call and entities back to domain objects on reads. The observed flow
 * maps each emission and passes null through when there is no active journey.
 */
package com.pelrono.history

import com.pelrono.core.journey.JourneyEvent
import com.pelrono.core.journey.JourneyRepository
import com.pelrono.core.journey.JourneySession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomJourneyRepository(
    private val journeyDao: JourneyDao,
) : JourneyRepository {
    override fun observeActiveJourney(): Flow<JourneySession?> =
        journeyDao.observeActiveJourney().map { entity -> entity?.toDomain() }

    override suspend fun loadActiveJourney(): JourneySession? = journeyDao.loadActiveJourney()?.toDomain()

    override suspend fun createJourney(journey: JourneySession, event: JourneyEvent) {
        // Hands the journey and its first event to one DAO method rather than two separate writes.
        journeyDao.createJourneyAndEvent(journey.toEntity(), event.toEntity())
    }

    override suspend fun updateJourneyState(journey: JourneySession, event: JourneyEvent) {
        journeyDao.updateJourneyAndEvent(journey.toEntity(), event.toEntity())
    }

    override suspend fun recordEvent(event: JourneyEvent) {
        // Only the event is written here; the journey itself is not updated.
        journeyDao.insertEvent(event.toEntity())
    }

    override suspend fun listEvents(journeyId: String): List<JourneyEvent> =
        journeyDao.listEvents(journeyId).map { it.toDomain() }
}

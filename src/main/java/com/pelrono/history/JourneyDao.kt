/*
 * Reads and writes journeys and their events. A journey counts as active while endedAtEpochMillis
 * is null. The two combined writes change a journey and add one event in a single transaction, so
 * either both are saved or neither is.
 */
package com.pelrono.history

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class JourneyDao {
    /**
     * Returns null when no journey is open. If several are open, LIMIT 1 returns one of them with
     * no defined order.
     */
    @Query("SELECT * FROM journeys WHERE endedAtEpochMillis IS NULL LIMIT 1")
    abstract suspend fun loadActiveJourney(): JourneyEntity?

    @Query("SELECT * FROM journeys WHERE endedAtEpochMillis IS NULL LIMIT 1")
    abstract fun observeActiveJourney(): Flow<JourneyEntity?>

    @Query("SELECT * FROM journey_events WHERE journeyId = :journeyId ORDER BY occurredAtEpochMillis ASC")
    abstract suspend fun listEvents(journeyId: String): List<JourneyEventEntity>

    /**
     * A duplicate id throws, which also rolls back the enclosing transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertJourney(journey: JourneyEntity)

    @Update
    protected abstract suspend fun updateJourney(journey: JourneyEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertEvent(event: JourneyEventEntity)

    @Transaction
    open suspend fun createJourneyAndEvent(journey: JourneyEntity, event: JourneyEventEntity) {
        insertJourney(journey)
        insertEvent(event)
    }

    @Transaction
    open suspend fun updateJourneyAndEvent(journey: JourneyEntity, event: JourneyEventEntity) {
        updateJourney(journey)
        insertEvent(event)
    }
}

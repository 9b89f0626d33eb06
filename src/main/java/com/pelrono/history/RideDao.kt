/*
 * Room data access for rides: two transactional methods write a journey update, a journey event, a
 * ride and a ride event together, and the queries read single rides, the newest open ride as a
 * flow, and a ride's ordered events.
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
abstract class RideDao {
    /**
     * Inserts a new ride; if any step throws, such as a duplicate id under ABORT, the whole
     * transaction rolls back.
     */
    @Transaction
    open suspend fun createRideWithJourneyState(
        journey: JourneyEntity,
        journeyEvent: JourneyEventEntity,
        ride: RideEntity,
        rideEvent: RideEventEntity,
    ) {
        updateJourney(journey)
        insertJourneyEvent(journeyEvent)
        insertRide(ride)
        insertRideEvent(rideEvent)
    }

    @Transaction
    open suspend fun updateRideWithJourneyState(
        journey: JourneyEntity,
        journeyEvent: JourneyEventEntity,
        ride: RideEntity,
        rideEvent: RideEventEntity,
    ) {
        // @Update matches by primary key and changes nothing, without throwing, when no row has
        // that id.
        updateJourney(journey)
        insertJourneyEvent(journeyEvent)
        updateRide(ride)
        insertRideEvent(rideEvent)
    }

    @Update
    protected abstract suspend fun updateJourney(journey: JourneyEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertJourneyEvent(event: JourneyEventEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertRide(ride: RideEntity)

    @Update
    protected abstract suspend fun updateRide(ride: RideEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertRideEvent(event: RideEventEntity)

    @Query("SELECT * FROM rides WHERE id = :rideId")
    abstract suspend fun loadRide(rideId: String): RideEntity?

    @Query("SELECT * FROM rides WHERE journeyId = :journeyId AND lifecycleState != 'Closed'")
    abstract suspend fun loadActiveRide(journeyId: String): RideEntity?

    @Query("SELECT * FROM rides WHERE lifecycleState != 'Closed' ORDER BY createdAtEpochMillis DESC LIMIT 1")
    abstract fun observeActiveRide(): Flow<RideEntity?>

    /**
     * Also ordering by id breaks ties between events that share a timestamp, so the list order
     * stays stable.
     */
    @Query("SELECT * FROM ride_events WHERE rideId = :rideId ORDER BY occurredAtEpochMillis, id")
    abstract suspend fun listEvents(rideId: String): List<RideEventEntity>
}

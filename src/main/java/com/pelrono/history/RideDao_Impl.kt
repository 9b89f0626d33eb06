/*
 * Stores and reads rides, journeys and their event records in SQLite through Room. Each insert and
 * update adapter pairs one fixed SQL statement with a bind method that maps entity fields to
 * numbered parameters, and turns null fields into SQL NULL. The protected single-row write methods
 * each run one adapter on a writer connection. The two public compound methods run the parent
 * class's implementation inside one transaction, so any writes it makes commit or roll back
 * together. The read side rebuilds RideEntity and RideEventEntity rows column by column, either
 * once per call or as a Flow that runs again whenever the rides table changes.
 */
package com.pelrono.history

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "DEPRECATION_ERROR"])
public class RideDao_Impl(
  private val __db: RoomDatabase,
) : RideDao() {
  /**
   * Builds the row for a new ride. Parameter positions 1 to 12 must follow the column order in
   * createQuery exactly, so adding a column to RideEntity means changing the column list and every
   * bind index after it.
   */
  private val __insertAdapterOfRideEntity: EntityInsertAdapter<RideEntity> = object :
      EntityInsertAdapter<RideEntity>() {
    // With OR ABORT, a constraint violation, for example on a unique key, fails this statement
    // with an exception; the row is not replaced or skipped.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `rides` (`id`,`journey_id`,`created_at_epoch_millis`,`started_at_epoch_millis`,`finished_at_epoch_millis`,`origin`,`destination`,`distance_km`,`duration_minutes`,`gross_value_cents`,`notes`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // Non-null fields bind directly. Each nullable field is first read into a local so the null
    // check and the bind see the same value, and null becomes SQL NULL rather than a default such
    // as 0.
    protected override fun bind(statement: SQLiteStatement, entity: RideEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.journeyId)
      statement.bindLong(3, entity.createdAtEpochMillis)
      val _tmpStartedAtEpochMillis: Long? = entity.startedAtEpochMillis
      if (_tmpStartedAtEpochMillis == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpStartedAtEpochMillis)
      }
      val _tmpFinishedAtEpochMillis: Long? = entity.finishedAtEpochMillis
      if (_tmpFinishedAtEpochMillis == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpFinishedAtEpochMillis)
      }
      statement.bindText(6, entity.origin)
      statement.bindText(7, entity.destination)
      // A null distance stays NULL, so an unknown distance is not confused with a ride of 0.0 km
      // bound as a double.
      val _tmpDistanceKm: Double? = entity.distanceKm
      if (_tmpDistanceKm == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpDistanceKm)
      }
      // SQLite binds integers as 64-bit values, so the Int duration is widened to Long here; for
      // example, 45 minutes binds as 45L.
      val _tmpDurationMinutes: Int? = entity.durationMinutes
      if (_tmpDurationMinutes == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDurationMinutes.toLong())
      }
      // Money is kept as whole cents in a Long, so an amount of 12.50 arrives here as 1250 and no
      // floating-point rounding enters the stored value.
      statement.bindLong(10, entity.grossValueCents)
      statement.bindText(11, entity.notes)
      statement.bindText(12, entity.status)
    }
  }

  /**
   * Writes one journey event. The entity allows a null journeyId, which binds as NULL in position
   * 3, so this event can be stored with no journey attached.
   */
  private val __insertAdapterOfJourneyEventEntity: EntityInsertAdapter<JourneyEventEntity> = object :
      EntityInsertAdapter<JourneyEventEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `journey_events` (`id`,`occurred_at_epoch_millis`,`journey_id`,`type`,`previous_state`,`new_state`,`result`,`rejection_reason`,`note`) VALUES (?,?,?,?,?,?,?,?,?)"

    // id, occurredAtEpochMillis, type and result are always bound. The other five fields
    // (journeyId, previousState, newState, rejectionReason and note) fall back to NULL when
    // absent.
    protected override fun bind(statement: SQLiteStatement, entity: JourneyEventEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.occurredAtEpochMillis)
      val _tmpJourneyId: String? = entity.journeyId
      if (_tmpJourneyId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpJourneyId)
      }
      statement.bindText(4, entity.type)
      val _tmpPreviousState: String? = entity.previousState
      if (_tmpPreviousState == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpPreviousState)
      }
      val _tmpNewState: String? = entity.newState
      if (_tmpNewState == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpNewState)
      }
      statement.bindText(7, entity.result)
      val _tmpRejectionReason: String? = entity.rejectionReason
      if (_tmpRejectionReason == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpRejectionReason)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpNote)
      }
    }
  }

  /**
   * Writes one ride event. Unlike the journey event, both journey_id and ride_id are bound as
   * non-null text, so every ride event row names a journey and a ride.
   */
  private val __insertAdapterOfRideEventEntity: EntityInsertAdapter<RideEventEntity> = object :
      EntityInsertAdapter<RideEventEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `ride_events` (`id`,`occurred_at_epoch_millis`,`journey_id`,`ride_id`,`type`,`previous_status`,`new_status`,`result`,`note`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Positions 6, 7 and 9 are the only nullable parameters here. Each is bound as NULL when the
    // entity field is null.
    protected override fun bind(statement: SQLiteStatement, entity: RideEventEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.occurredAtEpochMillis)
      statement.bindText(3, entity.journeyId)
      statement.bindText(4, entity.rideId)
      statement.bindText(5, entity.type)
      val _tmpPreviousStatus: String? = entity.previousStatus
      if (_tmpPreviousStatus == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpPreviousStatus)
      }
      val _tmpNewStatus: String? = entity.newStatus
      if (_tmpNewStatus == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpNewStatus)
      }
      statement.bindText(8, entity.result)
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpNote)
      }
    }
  }

  /**
   * Overwrites every column of the ride whose id matches. Because this is a full overwrite, the
   * caller must pass a complete and current entity, or stale field values replace the stored ones.
   */
  private val __updateAdapterOfRideEntity: EntityDeleteOrUpdateAdapter<RideEntity> = object :
      EntityDeleteOrUpdateAdapter<RideEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `rides` SET `id` = ?,`journey_id` = ?,`created_at_epoch_millis` = ?,`started_at_epoch_millis` = ?,`finished_at_epoch_millis` = ?,`origin` = ?,`destination` = ?,`distance_km` = ?,`duration_minutes` = ?,`gross_value_cents` = ?,`notes` = ?,`status` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: RideEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.journeyId)
      statement.bindLong(3, entity.createdAtEpochMillis)
      val _tmpStartedAtEpochMillis: Long? = entity.startedAtEpochMillis
      if (_tmpStartedAtEpochMillis == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpStartedAtEpochMillis)
      }
      val _tmpFinishedAtEpochMillis: Long? = entity.finishedAtEpochMillis
      if (_tmpFinishedAtEpochMillis == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpFinishedAtEpochMillis)
      }
      statement.bindText(6, entity.origin)
      statement.bindText(7, entity.destination)
      val _tmpDistanceKm: Double? = entity.distanceKm
      if (_tmpDistanceKm == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpDistanceKm)
      }
      val _tmpDurationMinutes: Int? = entity.durationMinutes
      if (_tmpDurationMinutes == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDurationMinutes.toLong())
      }
      statement.bindLong(10, entity.grossValueCents)
      statement.bindText(11, entity.notes)
      statement.bindText(12, entity.status)
      // Parameter 13 feeds the WHERE clause. The same id also goes to parameter 1, so the key is
      // written back to itself: for id "r1" the statement sets id = 'r1' where id = 'r1'. An id
      // with no matching row changes nothing and raises no error.
      statement.bindText(13, entity.id)
    }
  }

  /**
   * Updates a journey row in place, matched by id. This class only updates journeys and never
   * inserts them, so a journey id with no stored row updates nothing.
   */
  private val __updateAdapterOfJourneyEntity: EntityDeleteOrUpdateAdapter<JourneyEntity> = object :
      EntityDeleteOrUpdateAdapter<JourneyEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `journeys` SET `id` = ?,`state` = ?,`created_at_epoch_millis` = ?,`started_at_epoch_millis` = ?,`updated_at_epoch_millis` = ?,`ended_at_epoch_millis` = ?,`is_internal_development` = ? WHERE `id` = ?"

    // The started and updated timestamps are always bound as integers, while ended_at binds NULL
    // when the entity has no end time.
    protected override fun bind(statement: SQLiteStatement, entity: JourneyEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.state)
      statement.bindLong(3, entity.createdAtEpochMillis)
      statement.bindLong(4, entity.startedAtEpochMillis)
      statement.bindLong(5, entity.updatedAtEpochMillis)
      val _tmpEndedAtEpochMillis: Long? = entity.endedAtEpochMillis
      if (_tmpEndedAtEpochMillis == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpEndedAtEpochMillis)
      }
      // SQLite has no boolean type, so the flag is stored as the integer 1 for true and 0 for
      // false.
      statement.bindLong(7, if (entity.isInternalDevelopment) 1L else 0L)
      // The WHERE id gets the same value as SET id in position 1, so the key itself never changes
      // through this adapter.
      statement.bindText(8, entity.id)
    }
  }

  /**
   * performSuspending runs the block on a writer connection (isReadOnly false) inside a
   * transaction (inTransaction true), so an insert that aborts leaves no partial row behind.
   */
  protected override suspend fun insertRide(ride: RideEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfRideEntity.insert(_connection, ride)
    }
  }

  /**
   * Same writer-connection transaction as insertRide, applied to the journey event adapter.
   */
  protected override suspend fun insertJourneyEvent(event: JourneyEventEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfJourneyEventEntity.insert(_connection, event)
    }
  }

  /**
   * Same writer-connection transaction as insertRide, applied to the ride event adapter.
   */
  protected override suspend fun insertRideEvent(event: RideEventEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfRideEventEntity.insert(_connection, event)
    }
  }

  /**
   * handle returns the number of changed rows, and this method drops it, so callers cannot tell an
   * update that matched no ride from one that did.
   */
  protected override suspend fun updateRide(ride: RideEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfRideEntity.handle(_connection, ride)
    }
  }

  /**
   * Runs the journey update in its own write transaction. As with updateRide, the count of changed
   * rows is not returned.
   */
  protected override suspend fun updateJourney(journey: JourneyEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfJourneyEntity.handle(_connection, journey)
    }
  }

  /**
   * performInTransactionSuspending opens one transaction around the parent implementation and
   * commits only if it returns normally. If it throws, all of its writes through this database
   * roll back and the exception reaches the caller. The four entities are passed through
   * unchanged.
   */
  public override suspend fun createRideWithJourneyState(
    journey: JourneyEntity,
    journeyEvent: JourneyEventEntity,
    ride: RideEntity,
    rideEvent: RideEventEntity,
  ): Unit = performInTransactionSuspending(__db) {
    super@RideDao_Impl.createRideWithJourneyState(journey,
        journeyEvent,
        ride,
        rideEvent)
  }

  /**
   * Uses the same wrapping as createRideWithJourneyState. A failure part way through the parent's
   * update logic leaves none of its writes applied.
   */
  public override suspend fun updateRideWithJourneyState(
    journey: JourneyEntity,
    journeyEvent: JourneyEventEntity,
    ride: RideEntity,
    rideEvent: RideEventEntity,
  ): Unit = performInTransactionSuspending(__db) {
    super@RideDao_Impl.updateRideWithJourneyState(journey,
        journeyEvent,
        ride,
        rideEvent)
  }

  /**
   * Emits the newest ride whose status is CREATED or STARTED across all journeys, or null when
   * there is none. For example, ride A STARTED at 100 and ride B CREATED at 200 yield B. Once B's
   * status changes to anything else, the next emission is A.
   */
  public override fun observeActiveRide(): Flow<RideEntity?> {
    // trimMargin strips each line up to and including its margin character, leaving the SQL
    // surrounded by blank lines, which SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM rides
        |        WHERE status IN ('CREATED', 'STARTED')
        |        ORDER BY created_at_epoch_millis DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // createFlow watches the rides table. Each write to that table invalidates the query, the
    // block runs again on a freshly prepared statement, and the flow emits the new result. The
    // false argument means the read does not run inside a transaction.
    return createFlow(__db, false, arrayOf("rides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when a column lookup or a read
      // throws, so statements do not pile up across repeated runs.
      try {
        // Column positions are looked up by name because SELECT * returns columns in table order.
        // getColumnIndexOrThrow throws if a column the entity needs is absent from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "started_at_epoch_millis")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "finished_at_epoch_millis")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distance_km")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "duration_minutes")
        val _columnIndexOfGrossValueCents: Int = getColumnIndexOrThrow(_stmt,
            "gross_value_cents")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // At most one row is read: the query has LIMIT 1 and step() is called once. It returns
        // false when nothing matched, and the result is then null.
        val _result: RideEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          // isNull is checked first because reading NULL as a long yields 0, which would make a
          // ride that never started look as if it started at epoch time 0.
          val _tmpStartedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMillis)) {
            _tmpStartedAtEpochMillis = null
          } else {
            _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          }
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDistanceKm)) {
            _tmpDistanceKm = null
          } else {
            _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm)
          }
          val _tmpDurationMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDurationMinutes)) {
            _tmpDurationMinutes = null
          } else {
            // The stored integer is narrowed back to Int. A value outside the Int range wraps
            // through Long.toInt; for example, 2147483648 reads back as -2147483648.
            _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          }
          val _tmpGrossValueCents: Long
          _tmpGrossValueCents = _stmt.getLong(_columnIndexOfGrossValueCents)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = RideEntity(
            id = _tmpId,
            journeyId = _tmpJourneyId,
            createdAtEpochMillis = _tmpCreatedAtEpochMillis,
            startedAtEpochMillis = _tmpStartedAtEpochMillis,
            finishedAtEpochMillis = _tmpFinishedAtEpochMillis,
            origin = _tmpOrigin,
            destination = _tmpDestination,
            distanceKm = _tmpDistanceKm,
            durationMinutes = _tmpDurationMinutes,
            grossValueCents = _tmpGrossValueCents,
            notes = _tmpNotes,
            status = _tmpStatus,
          )
        } else {
          _result = null
        }
        // The labelled return hands the single ride, or null, to createFlow to emit. The finally
        // block still runs after it.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike observeActiveRide, this looks only within the given journey and reads once. For
   * example, journey j1 with CREATED rides at 100 and 300 returns the one at 300, and a journey
   * whose rides all have other statuses returns null.
   */
  public override suspend fun loadActiveRide(journeyId: String): RideEntity? {
    val _sql: String = "SELECT * FROM rides WHERE journey_id = ? AND status IN ('CREATED', 'STARTED') ORDER BY created_at_epoch_millis DESC LIMIT 1"
    // The flags isReadOnly true and inTransaction false run the query once on a reader connection,
    // with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Position 1 fills the only placeholder in the query, the journey_id comparison.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, journeyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "started_at_epoch_millis")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "finished_at_epoch_millis")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distance_km")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "duration_minutes")
        val _columnIndexOfGrossValueCents: Int = getColumnIndexOrThrow(_stmt,
            "gross_value_cents")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // This is the same single-row read as in observeActiveRide: step() is called once, and the
        // result is null when the journey has no active ride.
        val _result: RideEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpStartedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMillis)) {
            _tmpStartedAtEpochMillis = null
          } else {
            _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          }
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDistanceKm)) {
            _tmpDistanceKm = null
          } else {
            _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm)
          }
          val _tmpDurationMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDurationMinutes)) {
            _tmpDurationMinutes = null
          } else {
            _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          }
          val _tmpGrossValueCents: Long
          _tmpGrossValueCents = _stmt.getLong(_columnIndexOfGrossValueCents)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = RideEntity(
            id = _tmpId,
            journeyId = _tmpJourneyId,
            createdAtEpochMillis = _tmpCreatedAtEpochMillis,
            startedAtEpochMillis = _tmpStartedAtEpochMillis,
            finishedAtEpochMillis = _tmpFinishedAtEpochMillis,
            origin = _tmpOrigin,
            destination = _tmpDestination,
            distanceKm = _tmpDistanceKm,
            durationMinutes = _tmpDurationMinutes,
            grossValueCents = _tmpGrossValueCents,
            notes = _tmpNotes,
            status = _tmpStatus,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one ride by id regardless of its status. An unknown id gives null.
   */
  public override suspend fun loadRide(rideId: String): RideEntity? {
    val _sql: String = "SELECT * FROM rides WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "started_at_epoch_millis")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "finished_at_epoch_millis")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfDistanceKm: Int = getColumnIndexOrThrow(_stmt, "distance_km")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "duration_minutes")
        val _columnIndexOfGrossValueCents: Int = getColumnIndexOrThrow(_stmt,
            "gross_value_cents")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: RideEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpStartedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMillis)) {
            _tmpStartedAtEpochMillis = null
          } else {
            _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          }
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDistanceKm)) {
            _tmpDistanceKm = null
          } else {
            _tmpDistanceKm = _stmt.getDouble(_columnIndexOfDistanceKm)
          }
          val _tmpDurationMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDurationMinutes)) {
            _tmpDurationMinutes = null
          } else {
            _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          }
          val _tmpGrossValueCents: Long
          _tmpGrossValueCents = _stmt.getLong(_columnIndexOfGrossValueCents)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = RideEntity(
            id = _tmpId,
            journeyId = _tmpJourneyId,
            createdAtEpochMillis = _tmpCreatedAtEpochMillis,
            startedAtEpochMillis = _tmpStartedAtEpochMillis,
            finishedAtEpochMillis = _tmpFinishedAtEpochMillis,
            origin = _tmpOrigin,
            destination = _tmpDestination,
            distanceKm = _tmpDistanceKm,
            durationMinutes = _tmpDurationMinutes,
            grossValueCents = _tmpGrossValueCents,
            notes = _tmpNotes,
            status = _tmpStatus,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every event for the ride, newest first. An unknown ride id, or a ride with no events,
   * gives an empty list, never null. Events that share a timestamp come back in an order SQLite
   * does not fix.
   */
  public override suspend fun listEvents(rideId: String): List<RideEventEntity> {
    val _sql: String = "SELECT * FROM ride_events WHERE ride_id = ? ORDER BY occurred_at_epoch_millis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "occurred_at_epoch_millis")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "ride_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPreviousStatus: Int = getColumnIndexOrThrow(_stmt, "previous_status")
        val _columnIndexOfNewStatus: Int = getColumnIndexOrThrow(_stmt, "new_status")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        // The list starts empty and grows by one entity per row, so the number of rows the loop
        // visits alone decides the result size.
        val _result: MutableList<RideEventEntity> = mutableListOf()
        // step() advances one row and returns false after the last, which ends the loop. Each pass
        // rebuilds a RideEventEntity from the current row.
        while (_stmt.step()) {
          val _item: RideEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          // previous_status, new_status and note may be NULL and are tested with isNull. type and
          // result are read as text directly.
          val _tmpPreviousStatus: String?
          if (_stmt.isNull(_columnIndexOfPreviousStatus)) {
            _tmpPreviousStatus = null
          } else {
            _tmpPreviousStatus = _stmt.getText(_columnIndexOfPreviousStatus)
          }
          val _tmpNewStatus: String?
          if (_stmt.isNull(_columnIndexOfNewStatus)) {
            _tmpNewStatus = null
          } else {
            _tmpNewStatus = _stmt.getText(_columnIndexOfNewStatus)
          }
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _item = RideEventEntity(
            id = _tmpId,
            occurredAtEpochMillis = _tmpOccurredAtEpochMillis,
            journeyId = _tmpJourneyId,
            rideId = _tmpRideId,
            type = _tmpType,
            previousStatus = _tmpPreviousStatus,
            newStatus = _tmpNewStatus,
            result = _tmpResult,
            note = _tmpNote,
          )
          _result.add(_item)
        }
        // The mutable list built above goes back to callers typed as a read-only List.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists report no converter classes. Every field above binds and reads through the built-in
   * integer, double or text calls, so none is needed.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

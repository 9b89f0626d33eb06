/*
 * Stores journeys and their events in SQLite through Room and reads them back. Three adapter
 * fields turn entities into positional statement parameters for insert and update, and the suspend
 * write methods run them on a writable connection inside a transaction. The two combined methods
 * wrap the superclass logic in one transaction, so all of its writes commit or roll back together.
 * The read methods map result rows back into entities by column name, and observeActiveJourney
 * re-runs its query as a Flow whenever the journeys table changes. Every operation goes through
 * the same RoomDatabase, __db.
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

@Suppress("UNCHECKED_CAST", "WRONG_NULLABILITY_FOR_JAVA_OVERRIDE")
public class JourneyDao_Impl(
  private val __db: RoomDatabase,
) : JourneyDao() {
  /**
   * Inserts one journey row, with INSERT OR ABORT, so a constraint conflict aborts the statement
   * and throws instead of replacing or skipping the row.
   */
  private val __insertAdapterOfJourneyEntity: EntityInsertAdapter<JourneyEntity> = object :
      EntityInsertAdapter<JourneyEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `journeys` (`id`,`state`,`created_at_epoch_millis`,`started_at_epoch_millis`,`updated_at_epoch_millis`,`ended_at_epoch_millis`,`is_internal_development`) VALUES (?,?,?,?,?,?,?)"

    // Parameter positions 1 to 7 must follow the column order in createQuery, so reordering either
    // one means changing both.
    protected override fun bind(statement: SQLiteStatement, entity: JourneyEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.state)
      statement.bindLong(3, entity.createdAtEpochMillis)
      statement.bindLong(4, entity.startedAtEpochMillis)
      statement.bindLong(5, entity.updatedAtEpochMillis)
      // A null end time is stored as SQL NULL, and that is exactly what the active-journey queries
      // below select on with IS NULL.
      val _tmpEndedAtEpochMillis: Long? = entity.endedAtEpochMillis
      if (_tmpEndedAtEpochMillis == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpEndedAtEpochMillis)
      }
      // SQLite has no boolean type, so the flag is stored as 1 or 0, and the readers below treat
      // any nonzero value as true.
      val _tmp: Int = if (entity.isInternalDevelopment) 1 else 0
      statement.bindLong(7, _tmp.toLong())
    }
  }

  /**
   * Inserts one event row across nine columns with the same abort-on-conflict rule as the journey
   * insert.
   */
  private val __insertAdapterOfJourneyEventEntity: EntityInsertAdapter<JourneyEventEntity> = object
      : EntityInsertAdapter<JourneyEventEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `journey_events` (`id`,`occurred_at_epoch_millis`,`journey_id`,`type`,`previous_state`,`new_state`,`result`,`rejection_reason`,`note`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: JourneyEventEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.occurredAtEpochMillis)
      // journey_id is nullable, so an event can be stored without being tied to any journey.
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
   * Rewrites every column of the row whose id matches, using eight parameters: seven for the SET
   * list and the last one for the WHERE clause.
   */
  private val __updateAdapterOfJourneyEntity: EntityDeleteOrUpdateAdapter<JourneyEntity> = object :
      EntityDeleteOrUpdateAdapter<JourneyEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `journeys` SET `id` = ?,`state` = ?,`created_at_epoch_millis` = ?,`started_at_epoch_millis` = ?,`updated_at_epoch_millis` = ?,`ended_at_epoch_millis` = ?,`is_internal_development` = ? WHERE `id` = ?"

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
      val _tmp: Int = if (entity.isInternalDevelopment) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      // The id is bound a second time for the WHERE clause, so the row is found by the entity's
      // own id; if no row has that id, nothing changes.
      statement.bindText(8, entity.id)
    }
  }

  /**
   * The flags passed to performSuspending mean not read-only and in a transaction, so the single
   * insert runs as its own write transaction.
   */
  protected override suspend fun insertJourney(journey: JourneyEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJourneyEntity.insert(_connection, journey)
  }

  public override suspend fun insertEvent(event: JourneyEventEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJourneyEventEntity.insert(_connection, event)
  }

  /**
   * handle returns the number of rows it affected, but that count is thrown away here, so an
   * unknown id finishes with no error.
   */
  protected override suspend fun updateJourney(journey: JourneyEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfJourneyEntity.handle(_connection, journey)
  }

  /**
   * Runs the superclass body inside one transaction, so any writes it makes commit together, and
   * an exception from any of them rolls all of them back.
   */
  public override suspend fun createJourneyAndEvent(journey: JourneyEntity, event: JourneyEventEntity): Unit = performInTransactionSuspending(__db) {
    super@JourneyDao_Impl.createJourneyAndEvent(journey, event)
  }

  /**
   * Same transactional wrapping as createJourneyAndEvent, so the journey change and its event are
   * never left half-applied.
   */
  public override suspend fun updateJourneyAndEvent(journey: JourneyEntity, event: JourneyEventEntity): Unit = performInTransactionSuspending(__db) {
    super@JourneyDao_Impl.updateJourneyAndEvent(journey, event)
  }

  /**
   * Emits the open journey, meaning one with no end time, or null when there is none. Example:
   * open journeys updated at 1000 and 2000 emit the one at 2000, because of the descending order
   * and LIMIT 1.
   */
  public override fun observeActiveJourney(): Flow<JourneyEntity?> {
    val _sql: String =
        "SELECT * FROM journeys WHERE ended_at_epoch_millis IS NULL ORDER BY updated_at_epoch_millis DESC LIMIT 1"
    // The Flow watches only the journeys table, so inserting an event alone does not trigger a new
    // emission; false means the query runs outside a transaction.
    return createFlow(__db, false, arrayOf("journeys")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * gives no fixed column order, so each index is looked up by name, and a renamed
        // or missing column throws here rather than returning wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "started_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "ended_at_epoch_millis")
        val _columnIndexOfIsInternalDevelopment: Int = getColumnIndexOrThrow(_stmt,
            "is_internal_development")
        // step() returns false when no row matches, which turns into the null emission.
        val _result: JourneyEntity? = if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpIsInternalDevelopment: Boolean
          val _tmp: Int
          // Reverses the 1/0 encoding from the adapters; any nonzero stored value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsInternalDevelopment).toInt()
          _tmpIsInternalDevelopment = _tmp != 0
          JourneyEntity(
            id = _tmpId,
            state = _tmpState,
            createdAtEpochMillis = _tmpCreatedAtEpochMillis,
            startedAtEpochMillis = _tmpStartedAtEpochMillis,
            updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
            endedAtEpochMillis = _tmpEndedAtEpochMillis,
            isInternalDevelopment = _tmpIsInternalDevelopment,
          )
        } else {
          null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a column lookup or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of the same row that observeActiveJourney emits; true, false means a read-only
   * connection with no transaction.
   */
  public override suspend fun loadActiveJourney(): JourneyEntity? {
    val _sql: String =
        "SELECT * FROM journeys WHERE ended_at_epoch_millis IS NULL ORDER BY updated_at_epoch_millis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "started_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _columnIndexOfEndedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "ended_at_epoch_millis")
        val _columnIndexOfIsInternalDevelopment: Int = getColumnIndexOrThrow(_stmt,
            "is_internal_development")
        // With no open journey, the method returns null rather than throwing.
        val _result: JourneyEntity? = if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpEndedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMillis)) {
            _tmpEndedAtEpochMillis = null
          } else {
            _tmpEndedAtEpochMillis = _stmt.getLong(_columnIndexOfEndedAtEpochMillis)
          }
          val _tmpIsInternalDevelopment: Boolean
          val _tmp: Int
          // Reads the stored integer flag and maps it to a boolean in the same way as the Flow
          // query.
          _tmp = _stmt.getLong(_columnIndexOfIsInternalDevelopment).toInt()
          _tmpIsInternalDevelopment = _tmp != 0
          JourneyEntity(
            id = _tmpId,
            state = _tmpState,
            createdAtEpochMillis = _tmpCreatedAtEpochMillis,
            startedAtEpochMillis = _tmpStartedAtEpochMillis,
            updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
            endedAtEpochMillis = _tmpEndedAtEpochMillis,
            isInternalDevelopment = _tmpIsInternalDevelopment,
          )
        } else {
          null
        }
        _result
      } finally {
        // Released in finally, as in the Flow query.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a journey's events newest first, or an empty list when there are none. Because SQL
   * equality never matches NULL, events stored without a journey_id are never returned here.
   */
  public override suspend fun listEvents(journeyId: String): List<JourneyEventEntity> {
    val _sql: String =
        "SELECT * FROM journey_events WHERE journey_id = ? ORDER BY occurred_at_epoch_millis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has a single placeholder, and SQLite parameter numbering starts at 1.
        _stmt.bindText(_argIndex, journeyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "occurred_at_epoch_millis")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPreviousState: Int = getColumnIndexOrThrow(_stmt, "previous_state")
        val _columnIndexOfNewState: Int = getColumnIndexOrThrow(_stmt, "new_state")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfRejectionReason: Int = getColumnIndexOrThrow(_stmt, "rejection_reason")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<JourneyEventEntity> = mutableListOf()
        // Each step() moves to the next row in occurred_at descending order, and the loop ends
        // when no rows are left.
        while (_stmt.step()) {
          val _item: JourneyEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpJourneyId: String?
          if (_stmt.isNull(_columnIndexOfJourneyId)) {
            _tmpJourneyId = null
          } else {
            _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPreviousState: String?
          if (_stmt.isNull(_columnIndexOfPreviousState)) {
            _tmpPreviousState = null
          } else {
            _tmpPreviousState = _stmt.getText(_columnIndexOfPreviousState)
          }
          val _tmpNewState: String?
          if (_stmt.isNull(_columnIndexOfNewState)) {
            _tmpNewState = null
          } else {
            _tmpNewState = _stmt.getText(_columnIndexOfNewState)
          }
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpRejectionReason: String?
          if (_stmt.isNull(_columnIndexOfRejectionReason)) {
            _tmpRejectionReason = null
          } else {
            _tmpRejectionReason = _stmt.getText(_columnIndexOfRejectionReason)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          // The positional arguments follow the same column order as the event insert statement,
          // so they must stay aligned with the constructor's parameter order.
          _item =
              JourneyEventEntity(_tmpId,_tmpOccurredAtEpochMillis,_tmpJourneyId,_tmpType,_tmpPreviousState,_tmpNewState,_tmpResult,_tmpRejectionReason,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so the statement is released even if building an event throws partway
        // through the list.
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column maps straight to String, Long or Boolean, so no type
   * converter classes are needed.
   */
  public companion object {
    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()
  }
}

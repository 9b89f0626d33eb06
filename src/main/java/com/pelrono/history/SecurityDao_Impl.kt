/*
 * Stores and reads emergency contacts, security requirements and security events in SQLite through
 * Room. Each write wraps one insert adapter in performSuspending on a writable connection inside a
 * transaction. Each read prepares one SELECT on a read-only connection, maps the rows by column
 * name and closes the statement in a finally block. Booleans are stored as 0 or 1 and nullable
 * event columns as SQL NULL, and the read side decodes them the same way the binders encode them.
 * One private query serves both a one-shot load of the primary contact and a Flow that Room reruns
 * when emergency_contacts changes.
 */
package com.pelrono.history

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds the shared RoomDatabase and one insert adapter per table; each adapter prepares its
 * INSERT, binds an entity and runs the statement.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SecurityDao_Impl(
  private val __db: RoomDatabase,
) : SecurityDao {
  /**
   * OR REPLACE makes this an upsert: a row that clashes on a unique or primary key is removed and
   * the new one is written, so saving a contact whose key already exists replaces it instead of
   * failing.
   */
  private val __insertAdapterOfEmergencyContactEntity: EntityInsertAdapter<EmergencyContactEntity> =
      object : EntityInsertAdapter<EmergencyContactEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `emergency_contacts` (`id`,`name`,`phone`,`validation_status`,`is_primary`,`created_at_epoch_millis`,`updated_at_epoch_millis`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: EmergencyContactEntity) {
      // Bind positions start at 1 and follow the column order of the INSERT above; moving a column
      // in one place and not the other writes values into the wrong columns.
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.phone)
      statement.bindText(4, entity.validationStatus)
      // Stored as an integer, true as 1 and false as 0; the primary-contact query filters on
      // is_primary = 1.
      val _tmp: Int = if (entity.isPrimary) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      statement.bindLong(6, entity.createdAtEpochMillis)
      statement.bindLong(7, entity.updatedAtEpochMillis)
    }
  }

  /**
   * Same upsert rule as the contact adapter, so saving a requirement again with the same key
   * overwrites its earlier status and check time.
   */
  private val __insertAdapterOfSecurityRequirementEntity:
      EntityInsertAdapter<SecurityRequirementEntity> = object :
      EntityInsertAdapter<SecurityRequirementEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `security_requirements` (`id`,`name`,`description`,`severity`,`status`,`reason`,`recommended_action`,`user_fixable`,`checked_at_epoch_millis`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SecurityRequirementEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.description)
      statement.bindText(4, entity.severity)
      statement.bindText(5, entity.status)
      statement.bindText(6, entity.reason)
      statement.bindText(7, entity.recommendedAction)
      // user_fixable is stored as 1 or 0 and read back in listRequirements as nonzero meaning
      // true.
      val _tmp: Int = if (entity.userFixable) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindLong(9, entity.checkedAtEpochMillis)
    }
  }

  /**
   * OR ABORT, unlike the other two adapters: an event that clashes on a unique key fails the
   * insert with an error, so this adapter never overwrites a stored event.
   */
  private val __insertAdapterOfSecurityEventEntity: EntityInsertAdapter<SecurityEventEntity> =
      object : EntityInsertAdapter<SecurityEventEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `security_events` (`id`,`occurred_at_epoch_millis`,`type`,`result`,`requirement_id`,`contact_id`,`note`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SecurityEventEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.occurredAtEpochMillis)
      statement.bindText(3, entity.type)
      statement.bindText(4, entity.result)
      // The three trailing columns are optional; each null is bound as SQL NULL so that
      // listSecurityEvents can detect it with isNull and read it back as null.
      val _tmpRequirementId: String? = entity.requirementId
      if (_tmpRequirementId == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpRequirementId)
      }
      val _tmpContactId: String? = entity.contactId
      if (_tmpContactId == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpContactId)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpNote)
      }
    }
  }

  /**
   * Runs on a write connection inside a transaction (read-only false, transaction true); a
   * committed change to emergency_contacts makes observePrimaryEmergencyContact emit again through
   * the invalidation tracker.
   */
  public override suspend fun upsertEmergencyContact(contact: EmergencyContactEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEmergencyContactEntity.insert(_connection, contact)
  }

  /**
   * The whole list is inserted in one transaction, so an insert that throws rolls back the ones
   * before it; an empty list writes nothing.
   */
  public override suspend fun upsertRequirements(requirements: List<SecurityRequirementEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSecurityRequirementEntity.insert(_connection, requirements)
  }

  /**
   * A duplicate key makes this call throw, because of the OR ABORT in its adapter.
   */
  public override suspend fun insertSecurityEvent(event: SecurityEventEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSecurityEventEntity.insert(_connection, event)
  }

  /**
   * Runs outside a transaction (false). Room emits the current row or null first, then runs the
   * query again and emits each time emergency_contacts is written.
   */
  public override fun observePrimaryEmergencyContact(): Flow<EmergencyContactEntity?> =
      createFlow(__db, false, arrayOf("emergency_contacts")) { _connection ->
    readPrimaryEmergencyContact(_connection)
  }

  /**
   * One-shot read on a read-only connection, without a transaction.
   */
  public override suspend fun loadPrimaryEmergencyContact(): EmergencyContactEntity? =
      performSuspending(__db, true, false) { _connection ->
    readPrimaryEmergencyContact(_connection)
  }

  /**
   * The one query behind both the observed and the loaded primary contact.
   */
  private fun readPrimaryEmergencyContact(_connection: SQLiteConnection): EmergencyContactEntity? {
    // LIMIT 1 returns at most one row, so the result is a single contact or null.
    val _sql: String = "SELECT * FROM emergency_contacts WHERE is_primary = 1 LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    return try {
      // Columns are looked up by name because SELECT * does not fix their order; a missing column
      // throws before any row is read, and the finally block still closes the statement.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
      val _columnIndexOfValidationStatus: Int = getColumnIndexOrThrow(_stmt, "validation_status")
      val _columnIndexOfIsPrimary: Int = getColumnIndexOrThrow(_stmt, "is_primary")
      val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "created_at_epoch_millis")
      val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "updated_at_epoch_millis")
      val _result: EmergencyContactEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpValidationStatus: String
        _tmpValidationStatus = _stmt.getText(_columnIndexOfValidationStatus)
        val _tmpIsPrimary: Boolean
        val _tmp: Int
        // Any nonzero value reads as true, so both 1 and 2 give isPrimary = true.
        _tmp = _stmt.getLong(_columnIndexOfIsPrimary).toInt()
        _tmpIsPrimary = _tmp != 0
        val _tmpCreatedAtEpochMillis: Long
        _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
        val _tmpUpdatedAtEpochMillis: Long
        _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
        _result =
            EmergencyContactEntity(_tmpId,_tmpName,_tmpPhone,_tmpValidationStatus,_tmpIsPrimary,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
      } else {
        _result = null
      }
      _result
    } finally {
      // Runs on success, on a null result and on any exception, so the prepared statement is
      // released in every case.
      _stmt.close()
    }
  }

  public override suspend fun listRequirements(): List<SecurityRequirementEntity> {
    // Sorted by name in ascending order; an empty table gives an empty list.
    val _sql: String = "SELECT * FROM security_requirements ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecommendedAction: Int = getColumnIndexOrThrow(_stmt,
            "recommended_action")
        val _columnIndexOfUserFixable: Int = getColumnIndexOrThrow(_stmt, "user_fixable")
        val _columnIndexOfCheckedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "checked_at_epoch_millis")
        val _result: MutableList<SecurityRequirementEntity> = mutableListOf()
        // Each step() advances one row, and the loop ends when step() returns false; an empty
        // table returns the empty list created above.
        while (_stmt.step()) {
          val _item: SecurityRequirementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRecommendedAction: String
          _tmpRecommendedAction = _stmt.getText(_columnIndexOfRecommendedAction)
          val _tmpUserFixable: Boolean
          val _tmp: Int
          // Same 0/1 decoding as is_primary: any nonzero value means true.
          _tmp = _stmt.getLong(_columnIndexOfUserFixable).toInt()
          _tmpUserFixable = _tmp != 0
          val _tmpCheckedAtEpochMillis: Long
          _tmpCheckedAtEpochMillis = _stmt.getLong(_columnIndexOfCheckedAtEpochMillis)
          _item =
              SecurityRequirementEntity(_tmpId,_tmpName,_tmpDescription,_tmpSeverity,_tmpStatus,_tmpReason,_tmpRecommendedAction,_tmpUserFixable,_tmpCheckedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listSecurityEvents(): List<SecurityEventEntity> {
    // Newest first, by occurred_at_epoch_millis in descending order; the query sets no order among
    // events that share a timestamp.
    val _sql: String = "SELECT * FROM security_events ORDER BY occurred_at_epoch_millis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOccurredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "occurred_at_epoch_millis")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfRequirementId: Int = getColumnIndexOrThrow(_stmt, "requirement_id")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contact_id")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<SecurityEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SecurityEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOccurredAtEpochMillis: Long
          _tmpOccurredAtEpochMillis = _stmt.getLong(_columnIndexOfOccurredAtEpochMillis)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpRequirementId: String?
          if (_stmt.isNull(_columnIndexOfRequirementId)) {
            _tmpRequirementId = null
          } else {
            _tmpRequirementId = _stmt.getText(_columnIndexOfRequirementId)
          }
          val _tmpContactId: String?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _item =
              SecurityEventEntity(_tmpId,_tmpOccurredAtEpochMillis,_tmpType,_tmpResult,_tmpRequirementId,_tmpContactId,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty, so this DAO needs no column or return-type converters;
   * WorkstationDatabase_Impl collects these lists under the SecurityDao key.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

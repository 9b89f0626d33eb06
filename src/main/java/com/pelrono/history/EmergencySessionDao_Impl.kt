/*
 * Stores emergency sessions and their location fixes in SQLite through Room, and reads them back
 * as EmergencySessionEntity and EmergencyLocationEntity objects. Three statement adapters bind
 * each entity field to a fixed column position. The query methods map result rows back column by
 * column, and all of them share the one RoomDatabase passed in. Writes run on a writable
 * connection inside a transaction, reads run on a read-only connection, and observeActiveSession
 * re-runs its query whenever emergency_sessions changes. Location rows move through sync_status
 * values: listPendingLocations selects PENDING and FAILED_RETRYABLE rows, markLocationSyncing
 * claims one, and markLocationsSynced or markLocationSyncFailed records the outcome.
 */
package com.pelrono.history

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements EmergencySessionDao on top of __db. Each method opens its own connection scope
 * through performSuspending, performInTransactionSuspending or createFlow, and every prepared
 * statement is closed in a finally block before the call returns. The three adapters are built
 * once per instance and reused for every insert and update. The three composite operations run the
 * base class's body inside one transaction.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class EmergencySessionDao_Impl(
  private val __db: RoomDatabase,
) : EmergencySessionDao() {
  /**
   * Writes one session row. The 21 columns named in createQuery and the 21 positions filled by
   * bind must stay in the same order, so adding an entity field means extending the column list,
   * the VALUES placeholders and bind together. With OR ABORT, a row that breaks a constraint makes
   * the statement fail and the insert throw; nothing is overwritten.
   */
  private val __insertAdapterOfEmergencySessionEntity:
      EntityInsertAdapter<EmergencySessionEntity> = object : EntityInsertAdapter<EmergencySessionEntity>() {
    // The order of this column list defines bind positions 1 to 21: id is 1, remote_id is 2, and
    // so on through updated_at_epoch_millis at 21.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `emergency_sessions` (`id`,`remote_id`,`driver_id`,`device_id`,`journey_id`,`started_at_epoch_millis`,`finished_at_epoch_millis`,`status`,`access_token_hash`,`access_token_expires_at_epoch_millis`,`last_latitude`,`last_longitude`,`last_accuracy_meters`,`last_provider`,`last_speed_meters_per_second`,`last_bearing_degrees`,`last_updated_at_epoch_millis`,`location_count`,`sync_status`,`created_at_epoch_millis`,`updated_at_epoch_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Each nullable field is read into a local so Kotlin can smart-cast it after the null check. A
    // null binds SQL NULL rather than a default such as 0 or an empty string.
    protected override fun bind(statement: SQLiteStatement, entity: EmergencySessionEntity) {
      statement.bindText(1, entity.id)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpRemoteId)
      }
      statement.bindText(3, entity.driverId)
      statement.bindText(4, entity.deviceId)
      statement.bindText(5, entity.journeyId)
      statement.bindLong(6, entity.startedAtEpochMillis)
      // A null finish time binds NULL. observeActiveSession and loadActiveSession only select rows
      // where this column IS NULL, so a non-null value here keeps the session out of both.
      val _tmpFinishedAtEpochMillis: Long? = entity.finishedAtEpochMillis
      if (_tmpFinishedAtEpochMillis == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpFinishedAtEpochMillis)
      }
      // status is stored as given. Only 'STARTING', 'ACTIVE' and 'FINISHING' count as open in the
      // active-session queries.
      statement.bindText(8, entity.status)
      val _tmpAccessTokenHash: String? = entity.accessTokenHash
      if (_tmpAccessTokenHash == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpAccessTokenHash)
      }
      val _tmpAccessTokenExpiresAtEpochMillis: Long? = entity.accessTokenExpiresAtEpochMillis
      if (_tmpAccessTokenExpiresAtEpochMillis == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpAccessTokenExpiresAtEpochMillis)
      }
      val _tmpLastLatitude: Double? = entity.lastLatitude
      if (_tmpLastLatitude == null) {
        statement.bindNull(11)
      } else {
        statement.bindDouble(11, _tmpLastLatitude)
      }
      val _tmpLastLongitude: Double? = entity.lastLongitude
      if (_tmpLastLongitude == null) {
        statement.bindNull(12)
      } else {
        statement.bindDouble(12, _tmpLastLongitude)
      }
      // SQLite has no Float binding, so Float fields go in as Double. Widening is exact, so
      // reading the column back with toFloat returns the same Float.
      val _tmpLastAccuracyMeters: Float? = entity.lastAccuracyMeters
      if (_tmpLastAccuracyMeters == null) {
        statement.bindNull(13)
      } else {
        statement.bindDouble(13, _tmpLastAccuracyMeters.toDouble())
      }
      val _tmpLastProvider: String? = entity.lastProvider
      if (_tmpLastProvider == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpLastProvider)
      }
      val _tmpLastSpeedMetersPerSecond: Float? = entity.lastSpeedMetersPerSecond
      if (_tmpLastSpeedMetersPerSecond == null) {
        statement.bindNull(15)
      } else {
        statement.bindDouble(15, _tmpLastSpeedMetersPerSecond.toDouble())
      }
      val _tmpLastBearingDegrees: Float? = entity.lastBearingDegrees
      if (_tmpLastBearingDegrees == null) {
        statement.bindNull(16)
      } else {
        statement.bindDouble(16, _tmpLastBearingDegrees.toDouble())
      }
      val _tmpLastUpdatedAtEpochMillis: Long? = entity.lastUpdatedAtEpochMillis
      if (_tmpLastUpdatedAtEpochMillis == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpLastUpdatedAtEpochMillis)
      }
      // locationCount is an Int, widened to Long for the INTEGER bind.
      statement.bindLong(18, entity.locationCount.toLong())
      // A syncStatus of 'PENDING' or 'FAILED_RETRYABLE' makes this session a candidate for
      // loadPendingSessionSync.
      statement.bindText(19, entity.syncStatus)
      statement.bindLong(20, entity.createdAtEpochMillis)
      // updatedAtEpochMillis is the sort key in loadPendingSessionSync, where the smallest value
      // is picked first.
      statement.bindLong(21, entity.updatedAtEpochMillis)
    }
  }

  /**
   * Writes one location fix. With OR IGNORE, a row that breaks a constraint is skipped and no
   * exception is raised. For example, inserting a fix whose key already exists leaves the stored
   * row as it was.
   */
  private val __insertAdapterOfEmergencyLocationEntity:
      EntityInsertAdapter<EmergencyLocationEntity> = object : EntityInsertAdapter<EmergencyLocationEntity>() {
    // The column order here defines bind positions 1 to 16 in the bind method below.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `emergency_locations` (`id`,`session_local_id`,`session_remote_id`,`latitude`,`longitude`,`accuracy_meters`,`provider`,`altitude_meters`,`speed_meters_per_second`,`bearing_degrees`,`captured_at_epoch_millis`,`received_at_epoch_millis`,`sync_status`,`attempt_count`,`last_attempt_at_epoch_millis`,`last_error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Sixteen positions in the same order as createQuery. Latitude, longitude and accuracy are
    // non-null on a location, while the session's last_* copies of them are nullable.
    protected override fun bind(statement: SQLiteStatement, entity: EmergencyLocationEntity) {
      statement.bindText(1, entity.id)
      // sessionLocalId is bound as text unconditionally. Of the two session links, only
      // sessionRemoteId may be NULL.
      statement.bindText(2, entity.sessionLocalId)
      val _tmpSessionRemoteId: String? = entity.sessionRemoteId
      if (_tmpSessionRemoteId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpSessionRemoteId)
      }
      statement.bindDouble(4, entity.latitude)
      statement.bindDouble(5, entity.longitude)
      // accuracyMeters is a non-null Float, widened to Double for the bind.
      statement.bindDouble(6, entity.accuracyMeters.toDouble())
      val _tmpProvider: String? = entity.provider
      if (_tmpProvider == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpProvider)
      }
      // Altitude is stored only on the location. The session's last_* columns have no altitude, so
      // updateSessionLastLocationInternal does not copy it.
      val _tmpAltitudeMeters: Double? = entity.altitudeMeters
      if (_tmpAltitudeMeters == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpAltitudeMeters)
      }
      val _tmpSpeedMetersPerSecond: Float? = entity.speedMetersPerSecond
      if (_tmpSpeedMetersPerSecond == null) {
        statement.bindNull(9)
      } else {
        statement.bindDouble(9, _tmpSpeedMetersPerSecond.toDouble())
      }
      val _tmpBearingDegrees: Float? = entity.bearingDegrees
      if (_tmpBearingDegrees == null) {
        statement.bindNull(10)
      } else {
        statement.bindDouble(10, _tmpBearingDegrees.toDouble())
      }
      // Both timestamps are required. listPendingLocations sorts by captured time and then
      // received time, so these two values decide upload order.
      statement.bindLong(11, entity.capturedAtEpochMillis)
      statement.bindLong(12, entity.receivedAtEpochMillis)
      // The queries below treat only 'PENDING' and 'FAILED_RETRYABLE' as waiting.
      // markLocationSyncing moves only rows with those two values to 'SYNCING'.
      statement.bindText(13, entity.syncStatus)
      // attemptCount is stored as given. After the insert, only markLocationSyncing changes it, by
      // adding one in SQL.
      statement.bindLong(14, entity.attemptCount.toLong())
      val _tmpLastAttemptAtEpochMillis: Long? = entity.lastAttemptAtEpochMillis
      if (_tmpLastAttemptAtEpochMillis == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, _tmpLastAttemptAtEpochMillis)
      }
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpLastError)
      }
    }
  }

  /**
   * Rewrites every column of the session whose id equals entity.id, so each field of the passed
   * entity replaces the stored one, nulls included. If no row has that id, nothing changes and no
   * error is raised. OR ABORT only matters when the new values break a constraint.
   */
  private val __updateAdapterOfEmergencySessionEntity:
      EntityDeleteOrUpdateAdapter<EmergencySessionEntity> = object : EntityDeleteOrUpdateAdapter<EmergencySessionEntity>() {
    // The SET list covers all 21 columns, including id, in the same order as the insert adapter.
    // The placeholder in WHERE id = ? is the 22nd.
    protected override fun createQuery(): String = "UPDATE OR ABORT `emergency_sessions` SET `id` = ?,`remote_id` = ?,`driver_id` = ?,`device_id` = ?,`journey_id` = ?,`started_at_epoch_millis` = ?,`finished_at_epoch_millis` = ?,`status` = ?,`access_token_hash` = ?,`access_token_expires_at_epoch_millis` = ?,`last_latitude` = ?,`last_longitude` = ?,`last_accuracy_meters` = ?,`last_provider` = ?,`last_speed_meters_per_second` = ?,`last_bearing_degrees` = ?,`last_updated_at_epoch_millis` = ?,`location_count` = ?,`sync_status` = ?,`created_at_epoch_millis` = ?,`updated_at_epoch_millis` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: EmergencySessionEntity) {
      statement.bindText(1, entity.id)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpRemoteId)
      }
      statement.bindText(3, entity.driverId)
      statement.bindText(4, entity.deviceId)
      statement.bindText(5, entity.journeyId)
      statement.bindLong(6, entity.startedAtEpochMillis)
      val _tmpFinishedAtEpochMillis: Long? = entity.finishedAtEpochMillis
      if (_tmpFinishedAtEpochMillis == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpFinishedAtEpochMillis)
      }
      // Writing status or finishedAtEpochMillis through this update can move the session into or
      // out of the results of the active-session queries.
      statement.bindText(8, entity.status)
      val _tmpAccessTokenHash: String? = entity.accessTokenHash
      if (_tmpAccessTokenHash == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpAccessTokenHash)
      }
      val _tmpAccessTokenExpiresAtEpochMillis: Long? = entity.accessTokenExpiresAtEpochMillis
      if (_tmpAccessTokenExpiresAtEpochMillis == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpAccessTokenExpiresAtEpochMillis)
      }
      val _tmpLastLatitude: Double? = entity.lastLatitude
      if (_tmpLastLatitude == null) {
        statement.bindNull(11)
      } else {
        statement.bindDouble(11, _tmpLastLatitude)
      }
      val _tmpLastLongitude: Double? = entity.lastLongitude
      if (_tmpLastLongitude == null) {
        statement.bindNull(12)
      } else {
        statement.bindDouble(12, _tmpLastLongitude)
      }
      val _tmpLastAccuracyMeters: Float? = entity.lastAccuracyMeters
      if (_tmpLastAccuracyMeters == null) {
        statement.bindNull(13)
      } else {
        statement.bindDouble(13, _tmpLastAccuracyMeters.toDouble())
      }
      val _tmpLastProvider: String? = entity.lastProvider
      if (_tmpLastProvider == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpLastProvider)
      }
      val _tmpLastSpeedMetersPerSecond: Float? = entity.lastSpeedMetersPerSecond
      if (_tmpLastSpeedMetersPerSecond == null) {
        statement.bindNull(15)
      } else {
        statement.bindDouble(15, _tmpLastSpeedMetersPerSecond.toDouble())
      }
      val _tmpLastBearingDegrees: Float? = entity.lastBearingDegrees
      if (_tmpLastBearingDegrees == null) {
        statement.bindNull(16)
      } else {
        statement.bindDouble(16, _tmpLastBearingDegrees.toDouble())
      }
      val _tmpLastUpdatedAtEpochMillis: Long? = entity.lastUpdatedAtEpochMillis
      if (_tmpLastUpdatedAtEpochMillis == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpLastUpdatedAtEpochMillis)
      }
      // updateSessionLastLocationInternal raises location_count directly in SQL. Any later update
      // made with an entity read before that increment writes back the older count the entity
      // held.
      statement.bindLong(18, entity.locationCount.toLong())
      statement.bindText(19, entity.syncStatus)
      statement.bindLong(20, entity.createdAtEpochMillis)
      statement.bindLong(21, entity.updatedAtEpochMillis)
      // Position 22 fills WHERE id = ? with the same id bound at position 1, so the stored id
      // stays the same and the row is selected by it.
      statement.bindText(22, entity.id)
    }
  }

  /**
   * Runs on a writable connection inside a transaction. If the OR ABORT insert fails, the error
   * surfaces from this suspend call. Being protected, it is callable only from the base class and
   * this subclass.
   */
  protected override suspend fun insertSession(session: EmergencySessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEmergencySessionEntity.insert(_connection, session)
  }

  /**
   * Returns the row id from insertAndReturnId. Because the statement is INSERT OR IGNORE, a
   * conflicting location does not throw here.
   */
  protected override suspend fun insertLocationInternal(location: EmergencyLocationEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEmergencyLocationEntity.insertAndReturnId(_connection, location)
  }

  /**
   * Delegates to the update adapter. The changed-row count that handle produces is discarded, and
   * the method returns Unit.
   */
  public override suspend fun updateSession(session: EmergencySessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfEmergencySessionEntity.handle(_connection, session)
  }

  /**
   * Runs the base class's createSessionIfAbsent inside one transaction, so every write it makes
   * commits together or, if it throws, rolls back together. Its returned entity is passed through
   * unchanged.
   */
  public override suspend fun createSessionIfAbsent(session: EmergencySessionEntity): EmergencySessionEntity = performInTransactionSuspending(__db, { super@EmergencySessionDao_Impl.createSessionIfAbsent(session) })

  /**
   * Wraps the base finishActiveSession the same way. Its reads and writes share one transaction,
   * and its result is returned as is, including null.
   */
  public override suspend fun finishActiveSession(finishedAtEpochMillis: Long, updatedAtEpochMillis: Long): EmergencySessionEntity? = performInTransactionSuspending(__db, { super@EmergencySessionDao_Impl.finishActiveSession(finishedAtEpochMillis, updatedAtEpochMillis) })

  /**
   * The base insertLocationAndUpdateSession runs in one transaction. A failure anywhere in it
   * rolls back every write it made, so a stored fix and the session update go in together or not
   * at all.
   */
  public override suspend fun insertLocationAndUpdateSession(location: EmergencyLocationEntity, session: EmergencySessionLocationUpdate): Unit = performInTransactionSuspending(__db, { super@EmergencySessionDao_Impl.insertLocationAndUpdateSession(location, session) })

  /**
   * Returns a Flow that emits the open session or null, and emits again after writes to
   * emergency_sessions, because the flow is registered on that table alone. A change limited to
   * emergency_locations causes no new emission.
   */
  public override fun observeActiveSession(): Flow<EmergencySessionEntity?> {
    // A row qualifies only if it has no finish time and a status of STARTING, ACTIVE or FINISHING.
    // Among several qualifying rows, the latest start wins. For example, with open sessions
    // started at 1000 and 2000, the one started at 2000 is emitted.
    val _sql: String = """
        |
        |        SELECT * FROM emergency_sessions
        |        WHERE finished_at_epoch_millis IS NULL
        |        AND status IN ('STARTING', 'ACTIVE', 'FINISHING')
        |        ORDER BY started_at_epoch_millis DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // false means the query is not wrapped in a transaction. The table array decides which writes
    // trigger a re-query.
    return createFlow(__db, false, arrayOf("emergency_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try/finally closes the prepared statement even when a column lookup, step or row mapping
      // throws.
      try {
        // Columns are looked up by name in the SELECT * result, so physical column order in the
        // table does not matter. A column missing from the table fails here, before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt, "driver_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "started_at_epoch_millis")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "finished_at_epoch_millis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAccessTokenHash: Int = getColumnIndexOrThrow(_stmt, "access_token_hash")
        val _columnIndexOfAccessTokenExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "access_token_expires_at_epoch_millis")
        val _columnIndexOfLastLatitude: Int = getColumnIndexOrThrow(_stmt, "last_latitude")
        val _columnIndexOfLastLongitude: Int = getColumnIndexOrThrow(_stmt, "last_longitude")
        val _columnIndexOfLastAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "last_accuracy_meters")
        val _columnIndexOfLastProvider: Int = getColumnIndexOrThrow(_stmt, "last_provider")
        val _columnIndexOfLastSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt,
            "last_speed_meters_per_second")
        val _columnIndexOfLastBearingDegrees: Int = getColumnIndexOrThrow(_stmt,
            "last_bearing_degrees")
        val _columnIndexOfLastUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_updated_at_epoch_millis")
        val _columnIndexOfLocationCount: Int = getColumnIndexOrThrow(_stmt, "location_count")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        // step() returning false means no row qualified, which yields null. LIMIT 1 leaves at most
        // one row to map.
        val _result: EmergencySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          // Fields the entity declares non-null are read with no isNull check. Nullable ones go
          // through the isNull branches below, so SQL NULL becomes Kotlin null, never 0 or 0.0.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDriverId: String
          _tmpDriverId = _stmt.getText(_columnIndexOfDriverId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpStatus: String
          // For every row this query returns, status is one of STARTING, ACTIVE or FINISHING.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAccessTokenHash: String?
          if (_stmt.isNull(_columnIndexOfAccessTokenHash)) {
            _tmpAccessTokenHash = null
          } else {
            _tmpAccessTokenHash = _stmt.getText(_columnIndexOfAccessTokenHash)
          }
          val _tmpAccessTokenExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAccessTokenExpiresAtEpochMillis)) {
            _tmpAccessTokenExpiresAtEpochMillis = null
          } else {
            _tmpAccessTokenExpiresAtEpochMillis =
                _stmt.getLong(_columnIndexOfAccessTokenExpiresAtEpochMillis)
          }
          val _tmpLastLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLatitude)) {
            _tmpLastLatitude = null
          } else {
            _tmpLastLatitude = _stmt.getDouble(_columnIndexOfLastLatitude)
          }
          val _tmpLastLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLongitude)) {
            _tmpLastLongitude = null
          } else {
            _tmpLastLongitude = _stmt.getDouble(_columnIndexOfLastLongitude)
          }
          val _tmpLastAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfLastAccuracyMeters)) {
            _tmpLastAccuracyMeters = null
          } else {
            // The column holds a Double and is narrowed back to the entity's Float.
            _tmpLastAccuracyMeters = _stmt.getDouble(_columnIndexOfLastAccuracyMeters).toFloat()
          }
          val _tmpLastProvider: String?
          if (_stmt.isNull(_columnIndexOfLastProvider)) {
            _tmpLastProvider = null
          } else {
            _tmpLastProvider = _stmt.getText(_columnIndexOfLastProvider)
          }
          val _tmpLastSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfLastSpeedMetersPerSecond)) {
            _tmpLastSpeedMetersPerSecond = null
          } else {
            _tmpLastSpeedMetersPerSecond =
                _stmt.getDouble(_columnIndexOfLastSpeedMetersPerSecond).toFloat()
          }
          val _tmpLastBearingDegrees: Float?
          if (_stmt.isNull(_columnIndexOfLastBearingDegrees)) {
            _tmpLastBearingDegrees = null
          } else {
            _tmpLastBearingDegrees = _stmt.getDouble(_columnIndexOfLastBearingDegrees).toFloat()
          }
          val _tmpLastUpdatedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastUpdatedAtEpochMillis)) {
            _tmpLastUpdatedAtEpochMillis = null
          } else {
            _tmpLastUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfLastUpdatedAtEpochMillis)
          }
          val _tmpLocationCount: Int
          // location_count comes back as a Long and is narrowed to the entity's Int.
          _tmpLocationCount = _stmt.getLong(_columnIndexOfLocationCount).toInt()
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Arguments are positional and must follow the order of the entity constructor's
          // parameters. Reordering that constructor would silently swap fields of the same type,
          // such as driverId and deviceId.
          _result = EmergencySessionEntity(_tmpId,_tmpRemoteId,_tmpDriverId,_tmpDeviceId,_tmpJourneyId,_tmpStartedAtEpochMillis,_tmpFinishedAtEpochMillis,_tmpStatus,_tmpAccessTokenHash,_tmpAccessTokenExpiresAtEpochMillis,_tmpLastLatitude,_tmpLastLongitude,_tmpLastAccuracyMeters,_tmpLastProvider,_tmpLastSpeedMetersPerSecond,_tmpLastBearingDegrees,_tmpLastUpdatedAtEpochMillis,_tmpLocationCount,_tmpSyncStatus,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        // The block's last expression is the value createFlow emits for this run of the query.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives a one-shot answer with the same SQL and mapping as observeActiveSession. It returns the
   * current open session or null and does not react to later writes.
   */
  public override suspend fun loadActiveSession(): EmergencySessionEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM emergency_sessions
        |        WHERE finished_at_epoch_millis IS NULL
        |        AND status IN ('STARTING', 'ACTIVE', 'FINISHING')
        |        ORDER BY started_at_epoch_millis DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // true, false requests a read-only connection with no transaction. The write methods below
    // pass false, true instead.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt, "driver_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_millis")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "finished_at_epoch_millis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAccessTokenHash: Int = getColumnIndexOrThrow(_stmt, "access_token_hash")
        val _columnIndexOfAccessTokenExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "access_token_expires_at_epoch_millis")
        val _columnIndexOfLastLatitude: Int = getColumnIndexOrThrow(_stmt, "last_latitude")
        val _columnIndexOfLastLongitude: Int = getColumnIndexOrThrow(_stmt, "last_longitude")
        val _columnIndexOfLastAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "last_accuracy_meters")
        val _columnIndexOfLastProvider: Int = getColumnIndexOrThrow(_stmt, "last_provider")
        val _columnIndexOfLastSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt, "last_speed_meters_per_second")
        val _columnIndexOfLastBearingDegrees: Int = getColumnIndexOrThrow(_stmt, "last_bearing_degrees")
        val _columnIndexOfLastUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "last_updated_at_epoch_millis")
        val _columnIndexOfLocationCount: Int = getColumnIndexOrThrow(_stmt, "location_count")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_millis")
        val _result: EmergencySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDriverId: String
          _tmpDriverId = _stmt.getText(_columnIndexOfDriverId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAccessTokenHash: String?
          if (_stmt.isNull(_columnIndexOfAccessTokenHash)) {
            _tmpAccessTokenHash = null
          } else {
            _tmpAccessTokenHash = _stmt.getText(_columnIndexOfAccessTokenHash)
          }
          val _tmpAccessTokenExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAccessTokenExpiresAtEpochMillis)) {
            _tmpAccessTokenExpiresAtEpochMillis = null
          } else {
            _tmpAccessTokenExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfAccessTokenExpiresAtEpochMillis)
          }
          val _tmpLastLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLatitude)) {
            _tmpLastLatitude = null
          } else {
            _tmpLastLatitude = _stmt.getDouble(_columnIndexOfLastLatitude)
          }
          val _tmpLastLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLongitude)) {
            _tmpLastLongitude = null
          } else {
            _tmpLastLongitude = _stmt.getDouble(_columnIndexOfLastLongitude)
          }
          val _tmpLastAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfLastAccuracyMeters)) {
            _tmpLastAccuracyMeters = null
          } else {
            _tmpLastAccuracyMeters = _stmt.getDouble(_columnIndexOfLastAccuracyMeters).toFloat()
          }
          val _tmpLastProvider: String?
          if (_stmt.isNull(_columnIndexOfLastProvider)) {
            _tmpLastProvider = null
          } else {
            _tmpLastProvider = _stmt.getText(_columnIndexOfLastProvider)
          }
          val _tmpLastSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfLastSpeedMetersPerSecond)) {
            _tmpLastSpeedMetersPerSecond = null
          } else {
            _tmpLastSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfLastSpeedMetersPerSecond).toFloat()
          }
          val _tmpLastBearingDegrees: Float?
          if (_stmt.isNull(_columnIndexOfLastBearingDegrees)) {
            _tmpLastBearingDegrees = null
          } else {
            _tmpLastBearingDegrees = _stmt.getDouble(_columnIndexOfLastBearingDegrees).toFloat()
          }
          val _tmpLastUpdatedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastUpdatedAtEpochMillis)) {
            _tmpLastUpdatedAtEpochMillis = null
          } else {
            _tmpLastUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfLastUpdatedAtEpochMillis)
          }
          val _tmpLocationCount: Int
          _tmpLocationCount = _stmt.getLong(_columnIndexOfLocationCount).toInt()
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = EmergencySessionEntity(_tmpId,_tmpRemoteId,_tmpDriverId,_tmpDeviceId,_tmpJourneyId,_tmpStartedAtEpochMillis,_tmpFinishedAtEpochMillis,_tmpStatus,_tmpAccessTokenHash,_tmpAccessTokenExpiresAtEpochMillis,_tmpLastLatitude,_tmpLastLongitude,_tmpLastAccuracyMeters,_tmpLastProvider,_tmpLastSpeedMetersPerSecond,_tmpLastBearingDegrees,_tmpLastUpdatedAtEpochMillis,_tmpLocationCount,_tmpSyncStatus,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        // return@performSuspending hands the mapped row, or null, out of the connection block as
        // the method's result.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single session that has waited longest for sync: a row whose sync_status is
   * PENDING or FAILED_RETRYABLE, oldest updated_at_epoch_millis first. For example, with pending
   * sessions updated at 500 and 900, the one at 500 is returned. No filter applies to status or
   * finish time, so finished sessions are eligible.
   */
  public override suspend fun loadPendingSessionSync(): EmergencySessionEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM emergency_sessions
        |        WHERE sync_status IN ('PENDING', 'FAILED_RETRYABLE')
        |        ORDER BY updated_at_epoch_millis ASC
        |        LIMIT 1
        |        
        """.trimMargin()
    // Runs read-only with no transaction. Selecting the row does not change its sync_status, so
    // two calls made before any update return the same session.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All three session readers look up the same 21 column names, and each depends on the
        // table holding every one of them.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt, "driver_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_millis")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "finished_at_epoch_millis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAccessTokenHash: Int = getColumnIndexOrThrow(_stmt, "access_token_hash")
        val _columnIndexOfAccessTokenExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "access_token_expires_at_epoch_millis")
        val _columnIndexOfLastLatitude: Int = getColumnIndexOrThrow(_stmt, "last_latitude")
        val _columnIndexOfLastLongitude: Int = getColumnIndexOrThrow(_stmt, "last_longitude")
        val _columnIndexOfLastAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "last_accuracy_meters")
        val _columnIndexOfLastProvider: Int = getColumnIndexOrThrow(_stmt, "last_provider")
        val _columnIndexOfLastSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt, "last_speed_meters_per_second")
        val _columnIndexOfLastBearingDegrees: Int = getColumnIndexOrThrow(_stmt, "last_bearing_degrees")
        val _columnIndexOfLastUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "last_updated_at_epoch_millis")
        val _columnIndexOfLocationCount: Int = getColumnIndexOrThrow(_stmt, "location_count")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_millis")
        val _result: EmergencySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDriverId: String
          _tmpDriverId = _stmt.getText(_columnIndexOfDriverId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAccessTokenHash: String?
          if (_stmt.isNull(_columnIndexOfAccessTokenHash)) {
            _tmpAccessTokenHash = null
          } else {
            _tmpAccessTokenHash = _stmt.getText(_columnIndexOfAccessTokenHash)
          }
          val _tmpAccessTokenExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAccessTokenExpiresAtEpochMillis)) {
            _tmpAccessTokenExpiresAtEpochMillis = null
          } else {
            _tmpAccessTokenExpiresAtEpochMillis = _stmt.getLong(_columnIndexOfAccessTokenExpiresAtEpochMillis)
          }
          val _tmpLastLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLatitude)) {
            _tmpLastLatitude = null
          } else {
            _tmpLastLatitude = _stmt.getDouble(_columnIndexOfLastLatitude)
          }
          val _tmpLastLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLongitude)) {
            _tmpLastLongitude = null
          } else {
            _tmpLastLongitude = _stmt.getDouble(_columnIndexOfLastLongitude)
          }
          val _tmpLastAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfLastAccuracyMeters)) {
            _tmpLastAccuracyMeters = null
          } else {
            _tmpLastAccuracyMeters = _stmt.getDouble(_columnIndexOfLastAccuracyMeters).toFloat()
          }
          val _tmpLastProvider: String?
          if (_stmt.isNull(_columnIndexOfLastProvider)) {
            _tmpLastProvider = null
          } else {
            _tmpLastProvider = _stmt.getText(_columnIndexOfLastProvider)
          }
          val _tmpLastSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfLastSpeedMetersPerSecond)) {
            _tmpLastSpeedMetersPerSecond = null
          } else {
            _tmpLastSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfLastSpeedMetersPerSecond).toFloat()
          }
          val _tmpLastBearingDegrees: Float?
          if (_stmt.isNull(_columnIndexOfLastBearingDegrees)) {
            _tmpLastBearingDegrees = null
          } else {
            _tmpLastBearingDegrees = _stmt.getDouble(_columnIndexOfLastBearingDegrees).toFloat()
          }
          val _tmpLastUpdatedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastUpdatedAtEpochMillis)) {
            _tmpLastUpdatedAtEpochMillis = null
          } else {
            _tmpLastUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfLastUpdatedAtEpochMillis)
          }
          val _tmpLocationCount: Int
          _tmpLocationCount = _stmt.getLong(_columnIndexOfLocationCount).toInt()
          val _tmpSyncStatus: String
          // For every row this query returns, sync_status is PENDING or FAILED_RETRYABLE.
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // This is a positional constructor call again, so it depends on the parameter order of
          // EmergencySessionEntity.
          _result = EmergencySessionEntity(_tmpId,_tmpRemoteId,_tmpDriverId,_tmpDeviceId,_tmpJourneyId,_tmpStartedAtEpochMillis,_tmpFinishedAtEpochMillis,_tmpStatus,_tmpAccessTokenHash,_tmpAccessTokenExpiresAtEpochMillis,_tmpLastLatitude,_tmpLastLongitude,_tmpLastAccuracyMeters,_tmpLastProvider,_tmpLastSpeedMetersPerSecond,_tmpLastBearingDegrees,_tmpLastUpdatedAtEpochMillis,_tmpLocationCount,_tmpSyncStatus,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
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
   * Looks up one session by its local id and returns null when no row has that id.
   */
  public override suspend fun loadSession(sessionId: String): EmergencySessionEntity? {
    val _sql: String = "SELECT * FROM emergency_sessions WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The only placeholder is the id, bound at index 1 before any step.
      var _argIndex: Int = 1
      try {
        // Because binding happens inside try, the statement is still closed if binding throws.
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
        val _columnIndexOfDriverId: Int = getColumnIndexOrThrow(_stmt, "driver_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfJourneyId: Int = getColumnIndexOrThrow(_stmt, "journey_id")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "started_at_epoch_millis")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "finished_at_epoch_millis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAccessTokenHash: Int = getColumnIndexOrThrow(_stmt, "access_token_hash")
        val _columnIndexOfAccessTokenExpiresAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "access_token_expires_at_epoch_millis")
        val _columnIndexOfLastLatitude: Int = getColumnIndexOrThrow(_stmt, "last_latitude")
        val _columnIndexOfLastLongitude: Int = getColumnIndexOrThrow(_stmt, "last_longitude")
        val _columnIndexOfLastAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "last_accuracy_meters")
        val _columnIndexOfLastProvider: Int = getColumnIndexOrThrow(_stmt, "last_provider")
        val _columnIndexOfLastSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt,
            "last_speed_meters_per_second")
        val _columnIndexOfLastBearingDegrees: Int = getColumnIndexOrThrow(_stmt,
            "last_bearing_degrees")
        val _columnIndexOfLastUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_updated_at_epoch_millis")
        val _columnIndexOfLocationCount: Int = getColumnIndexOrThrow(_stmt, "location_count")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: EmergencySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpDriverId: String
          _tmpDriverId = _stmt.getText(_columnIndexOfDriverId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpJourneyId: String
          _tmpJourneyId = _stmt.getText(_columnIndexOfJourneyId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAccessTokenHash: String?
          if (_stmt.isNull(_columnIndexOfAccessTokenHash)) {
            _tmpAccessTokenHash = null
          } else {
            _tmpAccessTokenHash = _stmt.getText(_columnIndexOfAccessTokenHash)
          }
          val _tmpAccessTokenExpiresAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfAccessTokenExpiresAtEpochMillis)) {
            _tmpAccessTokenExpiresAtEpochMillis = null
          } else {
            _tmpAccessTokenExpiresAtEpochMillis =
                _stmt.getLong(_columnIndexOfAccessTokenExpiresAtEpochMillis)
          }
          val _tmpLastLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLatitude)) {
            _tmpLastLatitude = null
          } else {
            _tmpLastLatitude = _stmt.getDouble(_columnIndexOfLastLatitude)
          }
          val _tmpLastLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLastLongitude)) {
            _tmpLastLongitude = null
          } else {
            _tmpLastLongitude = _stmt.getDouble(_columnIndexOfLastLongitude)
          }
          val _tmpLastAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfLastAccuracyMeters)) {
            _tmpLastAccuracyMeters = null
          } else {
            _tmpLastAccuracyMeters = _stmt.getDouble(_columnIndexOfLastAccuracyMeters).toFloat()
          }
          val _tmpLastProvider: String?
          if (_stmt.isNull(_columnIndexOfLastProvider)) {
            _tmpLastProvider = null
          } else {
            _tmpLastProvider = _stmt.getText(_columnIndexOfLastProvider)
          }
          val _tmpLastSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfLastSpeedMetersPerSecond)) {
            _tmpLastSpeedMetersPerSecond = null
          } else {
            _tmpLastSpeedMetersPerSecond =
                _stmt.getDouble(_columnIndexOfLastSpeedMetersPerSecond).toFloat()
          }
          val _tmpLastBearingDegrees: Float?
          if (_stmt.isNull(_columnIndexOfLastBearingDegrees)) {
            _tmpLastBearingDegrees = null
          } else {
            _tmpLastBearingDegrees = _stmt.getDouble(_columnIndexOfLastBearingDegrees).toFloat()
          }
          val _tmpLastUpdatedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastUpdatedAtEpochMillis)) {
            _tmpLastUpdatedAtEpochMillis = null
          } else {
            _tmpLastUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfLastUpdatedAtEpochMillis)
          }
          val _tmpLocationCount: Int
          _tmpLocationCount = _stmt.getLong(_columnIndexOfLocationCount).toInt()
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // Named arguments tie each value to its parameter. This mapping therefore keeps working
          // if the constructor's parameters are reordered, unlike the positional calls in the
          // other readers.
          _result = EmergencySessionEntity(
              id = _tmpId,
              remoteId = _tmpRemoteId,
              driverId = _tmpDriverId,
              deviceId = _tmpDeviceId,
              journeyId = _tmpJourneyId,
              startedAtEpochMillis = _tmpStartedAtEpochMillis,
              finishedAtEpochMillis = _tmpFinishedAtEpochMillis,
              status = _tmpStatus,
              accessTokenHash = _tmpAccessTokenHash,
              accessTokenExpiresAtEpochMillis = _tmpAccessTokenExpiresAtEpochMillis,
              lastLatitude = _tmpLastLatitude,
              lastLongitude = _tmpLastLongitude,
              lastAccuracyMeters = _tmpLastAccuracyMeters,
              lastProvider = _tmpLastProvider,
              lastSpeedMetersPerSecond = _tmpLastSpeedMetersPerSecond,
              lastBearingDegrees = _tmpLastBearingDegrees,
              lastUpdatedAtEpochMillis = _tmpLastUpdatedAtEpochMillis,
              locationCount = _tmpLocationCount,
              syncStatus = _tmpSyncStatus,
              createdAtEpochMillis = _tmpCreatedAtEpochMillis,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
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

  /** Runs the query with [limit] bound as its only argument and maps every row to a location entity. */
  public override suspend fun listPendingLocations(limit: Int): List<EmergencyLocationEntity> {
    // Only PENDING and FAILED_RETRYABLE rows qualify, oldest capture first, and fixes captured in
    // the same millisecond are ordered by received time. A row that markLocationSyncing has set to
    // SYNCING stops appearing here until its status is changed back.
    val _sql: String = """
        |
        |        SELECT * FROM emergency_locations
        |        WHERE sync_status IN ('PENDING', 'FAILED_RETRYABLE')
        |        ORDER BY captured_at_epoch_millis ASC, received_at_epoch_millis ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Runs read-only with no transaction. Reading does not change sync_status, so two callers
    // reading at the same time get the same rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _sql is expected to hold a single placeholder, which takes limit at index 1. Any further
      // placeholders would stay unbound.
      val _argIndex: Int = 1
      try {
        // In SQLite, LIMIT 0 returns no rows, so limit = 0 yields an empty list. A negative limit
        // removes the cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionLocalId: Int = getColumnIndexOrThrow(_stmt, "session_local_id")
        val _columnIndexOfSessionRemoteId: Int = getColumnIndexOrThrow(_stmt, "session_remote_id")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracy_meters")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitude_meters")
        val _columnIndexOfSpeedMetersPerSecond: Int = getColumnIndexOrThrow(_stmt,
            "speed_meters_per_second")
        val _columnIndexOfBearingDegrees: Int = getColumnIndexOrThrow(_stmt, "bearing_degrees")
        val _columnIndexOfCapturedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "captured_at_epoch_millis")
        val _columnIndexOfReceivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "received_at_epoch_millis")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfLastAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "last_attempt_at_epoch_millis")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        // The list grows by one entity per row that step() yields. With no rows it stays empty
        // rather than null.
        val _result: MutableList<EmergencyLocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmergencyLocationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionLocalId: String
          _tmpSessionLocalId = _stmt.getText(_columnIndexOfSessionLocalId)
          val _tmpSessionRemoteId: String?
          if (_stmt.isNull(_columnIndexOfSessionRemoteId)) {
            _tmpSessionRemoteId = null
          } else {
            _tmpSessionRemoteId = _stmt.getText(_columnIndexOfSessionRemoteId)
          }
          val _tmpLatitude: Double
          // Latitude, longitude and accuracy are read without isNull checks because the entity
          // fields are non-null.
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracyMeters: Float
          _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpAltitudeMeters: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMeters)) {
            _tmpAltitudeMeters = null
          } else {
            _tmpAltitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters)
          }
          val _tmpSpeedMetersPerSecond: Float?
          if (_stmt.isNull(_columnIndexOfSpeedMetersPerSecond)) {
            _tmpSpeedMetersPerSecond = null
          } else {
            _tmpSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfSpeedMetersPerSecond).toFloat()
          }
          val _tmpBearingDegrees: Float?
          if (_stmt.isNull(_columnIndexOfBearingDegrees)) {
            _tmpBearingDegrees = null
          } else {
            _tmpBearingDegrees = _stmt.getDouble(_columnIndexOfBearingDegrees).toFloat()
          }
          val _tmpCapturedAtEpochMillis: Long
          _tmpCapturedAtEpochMillis = _stmt.getLong(_columnIndexOfCapturedAtEpochMillis)
          val _tmpReceivedAtEpochMillis: Long
          _tmpReceivedAtEpochMillis = _stmt.getLong(_columnIndexOfReceivedAtEpochMillis)
          val _tmpSyncStatus: String
          // For every row this query returns, sync_status is PENDING or FAILED_RETRYABLE.
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpAttemptCount: Int
          // attempt_count is narrowed from Long to Int.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLastAttemptAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtEpochMillis)) {
            _tmpLastAttemptAtEpochMillis = null
          } else {
            _tmpLastAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfLastAttemptAtEpochMillis)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          // This is a positional call, so the values must follow the parameter order of
          // EmergencyLocationEntity.
          _item =
              EmergencyLocationEntity(_tmpId,_tmpSessionLocalId,_tmpSessionRemoteId,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpProvider,_tmpAltitudeMeters,_tmpSpeedMetersPerSecond,_tmpBearingDegrees,_tmpCapturedAtEpochMillis,_tmpReceivedAtEpochMillis,_tmpSyncStatus,_tmpAttemptCount,_tmpLastAttemptAtEpochMillis,_tmpLastError)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Copies one fix onto the session row and raises location_count by one. Nothing reports whether
   * a row matched, so a call with an unknown sessionId has no visible effect and does not throw.
   */
  protected override suspend fun updateSessionLastLocationInternal(
    sessionId: String,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Float,
    provider: String?,
    speedMetersPerSecond: Float?,
    bearingDegrees: Float?,
    capturedAtEpochMillis: Long,
    updatedAtEpochMillis: Long,
  ) {
    // location_count + 1 is evaluated by SQLite on the stored value. For example, a session
    // holding 4 goes to 5, whatever count an entity in memory carries.
    val _sql: String = """
        |
        |        UPDATE emergency_sessions
        |        SET last_latitude = ?,
        |            last_longitude = ?,
        |            last_accuracy_meters = ?,
        |            last_provider = ?,
        |            last_speed_meters_per_second = ?,
        |            last_bearing_degrees = ?,
        |            last_updated_at_epoch_millis = ?,
        |            location_count = location_count + 1,
        |            updated_at_epoch_millis = ?
        |        WHERE id = ?
        |        AND finished_at_epoch_millis IS NULL
        |        
        """.trimMargin()
    // Binding order follows the placeholders: the seven last_* values, then updatedAt, and
    // sessionId last for the WHERE clause. capturedAtEpochMillis fills
    // last_updated_at_epoch_millis. A finished session matches no row, so its count and last fix
    // stay unchanged.
    // Runs on a writable connection inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, latitude)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, longitude)
        _argIndex = 3
        _stmt.bindDouble(_argIndex, accuracyMeters.toDouble())
        _argIndex = 4
        if (provider == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, provider)
        }
        _argIndex = 5
        if (speedMetersPerSecond == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, speedMetersPerSecond.toDouble())
        }
        _argIndex = 6
        if (bearingDegrees == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, bearingDegrees.toDouble())
        }
        _argIndex = 7
        _stmt.bindLong(_argIndex, capturedAtEpochMillis)
        _argIndex = 8
        _stmt.bindLong(_argIndex, updatedAtEpochMillis)
        _argIndex = 9
        _stmt.bindText(_argIndex, sessionId)
        // step() runs the UPDATE to completion. It produces no result row to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Claims one location for an upload attempt: status becomes SYNCING, attempt_count goes up by
   * one, the attempt time is recorded and last_error is cleared. The status guard means only
   * PENDING or FAILED_RETRYABLE rows change. A row already SYNCING or SYNCED is left untouched.
   */
  public override suspend fun markLocationSyncing(locationId: String, attemptedAtEpochMillis: Long) {
    // For example, a FAILED_RETRYABLE row with attempt_count 2 becomes SYNCING with attempt_count
    // 3. A second call for the same id then finds SYNCING and changes nothing, so the attempt is
    // counted once.
    val _sql: String = """
        |
        |        UPDATE emergency_locations
        |        SET sync_status = 'SYNCING',
        |            attempt_count = attempt_count + 1,
        |            last_attempt_at_epoch_millis = ?,
        |            last_error = NULL
        |        WHERE id = ?
        |        AND sync_status IN ('PENDING', 'FAILED_RETRYABLE')
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The attempt time goes first because its placeholder is in the SET clause. The id goes
        // second, for WHERE.
        _stmt.bindLong(_argIndex, attemptedAtEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, locationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks a batch of locations SYNCED and clears their errors in one UPDATE. Unlike
   * markLocationSyncing, there is no status guard, so each listed id is set to SYNCED whatever its
   * current status. Ids with no row are ignored.
   */
  public override suspend fun markLocationsSynced(locationIds: Set<String>) {
    // The SQL is built per call because the IN list needs one ? per id. appendPlaceholders writes
    // them comma-separated, so three ids give ?,?,?.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE emergency_locations")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET sync_status = 'SYNCED',")
    _stringBuilder.append("\n")
    _stringBuilder.append("            last_error = NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE id IN (")
    // An empty set produces WHERE id IN (), which SQLite accepts and which matches no row.
    val _inputSize: Int = locationIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Iterating the same set that sized the placeholders keeps the number of binds equal to the
      // number of ? marks.
      var _argIndex: Int = 1
      try {
        // One bind argument per id, in iteration order
        for (_item: String in locationIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Each id is one bind parameter, so the set's size is bounded by SQLite's per-statement
        // limit on parameters.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a failed upload. The caller chooses the new sync_status, and the attempt time and
   * error text are stored. attempt_count is not touched here, because only markLocationSyncing
   * increments it. Passing 'FAILED_RETRYABLE' or 'PENDING' makes the row appear again in
   * listPendingLocations, while any other value keeps it out.
   */
  public override suspend fun markLocationSyncFailed(
    locationId: String,
    attemptedAtEpochMillis: Long,
    error: String,
    syncStatus: String,
  ) {
    // There is no sync_status condition in WHERE, so the row's status is replaced whatever it was,
    // including SYNCED.
    val _sql: String = """
        |
        |        UPDATE emergency_locations
        |        SET sync_status = ?,
        |            last_attempt_at_epoch_millis = ?,
        |            last_error = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the placeholders: status, time and error for SET, then the id for
        // WHERE.
        _stmt.bindText(_argIndex, syncStatus)
        _argIndex = 2
        _stmt.bindLong(_argIndex, attemptedAtEpochMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, error)
        _argIndex = 4
        _stmt.bindText(_argIndex, locationId)
        // An unknown locationId updates nothing and does not throw.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every field maps directly to a SQLite text, integer or real
   * column, so no type converters are needed for columns or return types.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

package com.pelrono.history

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

class EmergencySessionDao_Impl(
  private val __db: RoomDatabase,
) : EmergencySessionDao() {
  private val __insertAdapterOfEmergencySessionEntity:
      EntityInsertAdapter<EmergencySessionEntity> = EmergencySessionInsertAdapter()

  private val __insertAdapterOfEmergencyLocationEntity:
      EntityInsertAdapter<EmergencyLocationEntity> = EmergencyLocationInsertAdapter()

  private val __updateAdapterOfEmergencySessionEntity:
      EntityDeleteOrUpdateAdapter<EmergencySessionEntity> = EmergencySessionUpdateAdapter()

  /**
   * Writes pass isReadOnly = false and run in a transaction; reads elsewhere pass the opposite
   * pair.
   */
  protected override suspend fun insertSession(session: EmergencySessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEmergencySessionEntity.insert(_connection, session)
  }

  protected override suspend fun insertLocationInternal(location: EmergencyLocationEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEmergencyLocationEntity.insertAndReturnId(_connection, location)
  }

  public override suspend fun updateSession(session: EmergencySessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfEmergencySessionEntity.handle(_connection, session)
  }

  /**
   * The inherited body runs inside one transaction, so its lookup and insert commit together or
   * not at all.
   */
  public override suspend fun createSessionIfAbsent(session: EmergencySessionEntity): EmergencySessionEntity = performInTransactionSuspending(__db, { super@EmergencySessionDao_Impl.createSessionIfAbsent(session) })

  /**
   * The inherited body runs in one transaction, so finding the active session and finishing it
   * happen as one step.
   */
  public override suspend fun finishActiveSession(finishedAtEpochMillis: Long, updatedAtEpochMillis: Long): EmergencySessionEntity? = performInTransactionSuspending(__db, { super@EmergencySessionDao_Impl.finishActiveSession(finishedAtEpochMillis, updatedAtEpochMillis) })

  /**
   * Runs the inherited body in one transaction, so the location row and the session update are
   * saved together or not at all.
   */
  public override suspend fun insertLocationAndUpdateSession(location: EmergencyLocationEntity, session: EmergencySessionLocationUpdate): Unit = performInTransactionSuspending(__db, { super@EmergencySessionDao_Impl.insertLocationAndUpdateSession(location, session) })

  public override fun observeActiveSession(): Flow<EmergencySessionEntity?> {
    val _sql: String = """
        |
        |        SELECT * FROM emergency_sessions
        |        WHERE finished_at_epoch_millis IS NULL
        |        AND status IN ('STARTING', 'ACTIVE', 'FINISHING')
        |        ORDER BY started_at_epoch_millis DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // The flow re-runs the query whenever emergency_sessions changes. It emits null while no
    // unfinished session has a listed status.
    return createFlow(__db, false, arrayOf("emergency_sessions"), observeActiveSessionBlock(_sql))
  }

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
    // Uses the same query as observeActiveSession; keep the two in step. If several sessions
    // qualify, the most recently started one wins.
    return performSuspending(__db, true, false, loadActiveSessionBlock(_sql))
  }

  public override suspend fun loadPendingSessionSync(): EmergencySessionEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM emergency_sessions
        |        WHERE sync_status IN ('PENDING', 'FAILED_RETRYABLE')
        |        ORDER BY updated_at_epoch_millis ASC
        |        LIMIT 1
        |        
        """.trimMargin()
    // The least recently updated pending or retryable session comes first, so older work is not
    // starved by newer updates.
    return performSuspending(__db, true, false, loadPendingSessionSyncBlock(_sql))
  }

  public override suspend fun loadSession(sessionId: String): EmergencySessionEntity? {
    val _sql: String = "SELECT * FROM emergency_sessions WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false, loadSessionBlock(_sql, sessionId))
  }

  public override suspend fun listPendingLocations(limit: Int): List<EmergencyLocationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM emergency_locations
        |        WHERE sync_status IN ('PENDING', 'FAILED_RETRYABLE')
        |        ORDER BY captured_at_epoch_millis ASC, received_at_epoch_millis ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Locations come out oldest capture first, with receive time breaking ties. At most limit rows
    // are returned.
    return performSuspending(__db, true, false, listPendingLocationsBlock(_sql, limit))
  }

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
    performSuspending(__db, false, true, updateSessionLastLocationInternalBlock(_sql,
        latitude, longitude, accuracyMeters, provider, speedMetersPerSecond, bearingDegrees,
        capturedAtEpochMillis, updatedAtEpochMillis, sessionId))
  }

  public override suspend fun markLocationSyncing(locationId: String, attemptedAtEpochMillis: Long) {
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
    // Only PENDING or FAILED_RETRYABLE rows move to SYNCING. A row already SYNCING or SYNCED is
    // left as it is, and its attempt_count is not raised again.
    performSuspending(__db, false, true, markLocationSyncingBlock(_sql, attemptedAtEpochMillis,
        locationId))
  }

  public override suspend fun markLocationsSynced(locationIds: Set<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE emergency_locations")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET sync_status = 'SYNCED',")
    _stringBuilder.append("\n")
    _stringBuilder.append("            last_error = NULL")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE id IN (")
    val _inputSize: Int = locationIds.size
    // One placeholder per id, so three ids give "IN (?,?,?)". A Set holds no duplicate ids.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true, markLocationsSyncedBlock(_sql, locationIds))
  }

  public override suspend fun markLocationSyncFailed(
    locationId: String,
    attemptedAtEpochMillis: Long,
    error: String?,
    syncStatus: String,
  ) {
    val _sql: String = """
        |
        |        UPDATE emergency_locations
        |        SET sync_status = ?,
        |            last_attempt_at_epoch_millis = ?,
        |            last_error = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    // No status check here, so this overwrites whatever sync_status the row has. syncStatus binds
    // first and locationId last.
    performSuspending(__db, false, true,
        markLocationSyncFailedBlock(_sql, syncStatus, attemptedAtEpochMillis, error, locationId))
  }

  public companion object {
    /**
     * No type converters are needed for these entities or return types.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

package com.pelrono.history

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Maps the first row produced by the given SQL to an EmergencySessionEntity, or returns null when
 * the query yields no row. The SQL must select every column looked up below, by these exact names.
 */
internal suspend fun loadActiveSession(_connection: SQLiteConnection, _sql: String): EmergencySessionEntity? {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // Column indices are resolved before stepping, so a result set missing any named column throws
    // even when it would have no rows.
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
        // Real columns are read as Double and narrowed to Float, so precision is lost:
        // 12.345678901 becomes about 12.345679.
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
      // The stored 64-bit value is truncated to Int, so counts above Int.MAX_VALUE wrap:
      // 3000000000 becomes -1294967296.
      _tmpLocationCount = _stmt.getLong(_columnIndexOfLocationCount).toInt()
      val _tmpSyncStatus: String
      _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
      val _tmpCreatedAtEpochMillis: Long
      _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
      val _tmpUpdatedAtEpochMillis: Long
      _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
      // Arguments are positional, so this order must match the EmergencySessionEntity constructor
      // parameter order exactly.
      _result = EmergencySessionEntity(_tmpId,_tmpRemoteId,_tmpDriverId,_tmpDeviceId,_tmpJourneyId,_tmpStartedAtEpochMillis,_tmpFinishedAtEpochMillis,_tmpStatus,_tmpAccessTokenHash,_tmpAccessTokenExpiresAtEpochMillis,_tmpLastLatitude,_tmpLastLongitude,_tmpLastAccuracyMeters,_tmpLastProvider,_tmpLastSpeedMetersPerSecond,_tmpLastBearingDegrees,_tmpLastUpdatedAtEpochMillis,_tmpLocationCount,_tmpSyncStatus,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
    } else {
      // No matching row gives null rather than an exception.
      _result = null
    }
    return _result
  } finally {
    // The statement is closed on every exit, including the early return and any exception thrown
    // while reading columns.
    _stmt.close()
  }
}

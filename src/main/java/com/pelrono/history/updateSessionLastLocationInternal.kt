package com.pelrono.history

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public suspend fun EmergencySessionDao_Impl.updateSessionLastLocationInternal(
  sessionId: String,
  latitude: Double,
  longitude: Double,
  accuracyMeters: Float,
  provider: String?,
  speedMetersPerSecond: Float?,
  bearingDegrees: Float?,
  capturedAtEpochMillis: Long,
  updatedAtEpochMillis: Long,
): Unit {
  val _sql: String =
      "UPDATE emergency_sessions SET last_latitude = ?, last_longitude = ?, last_accuracy_meters = ?, last_provider = ?, last_speed_meters_per_second = ?, last_bearing_degrees = ?, last_updated_at_epoch_millis = ?, updated_at_epoch_millis = ? WHERE id = ?"
  // Runs on a writable connection inside a transaction.
  return performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bind indices are 1-based and must match the order of the ? placeholders in _sql.
      _stmt.bindDouble(_argIndex, latitude)
      _argIndex = 2
      _stmt.bindDouble(_argIndex, longitude)
      _argIndex = 3
      _stmt.bindDouble(_argIndex, accuracyMeters.toDouble())
      _argIndex = 4
      // A null argument writes NULL and erases any earlier stored value, so it is not skipped.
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
      // The fix time goes to last_updated_at, while updatedAtEpochMillis goes to the row's
      // updated_at.
      _stmt.bindLong(_argIndex, capturedAtEpochMillis)
      _argIndex = 8
      _stmt.bindLong(_argIndex, updatedAtEpochMillis)
      _argIndex = 9
      _stmt.bindText(_argIndex, sessionId)
      // If no row has this id, nothing changes and no error is raised.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}

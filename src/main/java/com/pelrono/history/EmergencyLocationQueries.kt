package com.pelrono.history

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs [query] with [limit] bound as its only argument and maps every row to a location entity. */
internal fun listPendingLocations(_connection: SQLiteConnection, query: String, limit: Int):
    List<EmergencyLocationEntity> {
  // The statement is closed in finally, so it is released even when a column lookup or a row read
  // throws.
  val _stmt: SQLiteStatement = _connection.prepare(query)
  // query is expected to hold a single placeholder, which takes limit at index 1. Any further
  // placeholders would stay unbound.
  val _argIndex: Int = 1
  try {
    _stmt.bindLong(_argIndex, limit.toLong())
    // Column indexes are looked up by name once before stepping, so the query may select columns
    // in any order. Every named column must still be present: a query that selects only id throws
    // here before any row is read.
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
    // When no row matches, the result is an empty list, not null.
    val _result: MutableList<EmergencyLocationEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: EmergencyLocationEntity
      val _tmpId: String
      _tmpId = _stmt.getText(_columnIndexOfId)
      val _tmpSessionLocalId: String
      _tmpSessionLocalId = _stmt.getText(_columnIndexOfSessionLocalId)
      // Nullable columns are checked with isNull before reading, so NULL stays null. Without the
      // check, getText or getDouble would yield a default value instead.
      val _tmpSessionRemoteId: String?
      if (_stmt.isNull(_columnIndexOfSessionRemoteId)) {
        _tmpSessionRemoteId = null
      } else {
        _tmpSessionRemoteId = _stmt.getText(_columnIndexOfSessionRemoteId)
      }
      val _tmpLatitude: Double
      _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
      val _tmpLongitude: Double
      _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
      val _tmpAccuracyMeters: Float
      // The column is read as Double and narrowed to Float. Values written as Float by the insert
      // adapter come back identical.
      _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
      val _tmpProvider: String?
      if (_stmt.isNull(_columnIndexOfProvider)) {
        _tmpProvider = null
      } else {
        _tmpProvider = _stmt.getText(_columnIndexOfProvider)
      }
      // Without this check, a NULL altitude would read as 0.0 and be indistinguishable from sea
      // level.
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
      _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
      val _tmpAttemptCount: Int
      // The INTEGER is narrowed to Int. Any count written from an Int round-trips exactly.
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
      // The constructor arguments are positional, so their order must match
      // EmergencyLocationEntity's parameter list. Swapping latitude and longitude here would
      // compile without error.
      _item =
          EmergencyLocationEntity(_tmpId,_tmpSessionLocalId,_tmpSessionRemoteId,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpProvider,_tmpAltitudeMeters,_tmpSpeedMetersPerSecond,_tmpBearingDegrees,_tmpCapturedAtEpochMillis,_tmpReceivedAtEpochMillis,_tmpSyncStatus,_tmpAttemptCount,_tmpLastAttemptAtEpochMillis,_tmpLastError)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

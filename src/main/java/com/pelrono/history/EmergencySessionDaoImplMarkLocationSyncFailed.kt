package com.pelrono.history

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun markLocationSyncFailed(
  _connection: SQLiteConnection,
  _sql: String,
  syncStatus: String,
  attemptedAtEpochMillis: Long,
  error: String,
  locationId: String,
) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  var _argIndex: Int = 1
  try {
    // Bind order must match the placeholder order in _sql: status, attempt time, error, then
    // location id.
    _stmt.bindText(_argIndex, syncStatus)
    _argIndex = 2
    _stmt.bindLong(_argIndex, attemptedAtEpochMillis)
    _argIndex = 3
    _stmt.bindText(_argIndex, error)
    _argIndex = 4
    _stmt.bindText(_argIndex, locationId)
    // A single step runs the update.
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

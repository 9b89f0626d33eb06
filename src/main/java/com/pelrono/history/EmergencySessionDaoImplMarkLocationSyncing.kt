package com.pelrono.history

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun markLocationSyncing(
  _connection: SQLiteConnection,
  _sql: String,
  attemptedAtEpochMillis: Long,
  locationId: String,
) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  var _argIndex: Int = 1
  try {
    // Placeholder 1 takes the attempt time and placeholder 2 the location id, so _sql must use
    // that order.
    _stmt.bindLong(_argIndex, attemptedAtEpochMillis)
    _argIndex = 2
    _stmt.bindText(_argIndex, locationId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

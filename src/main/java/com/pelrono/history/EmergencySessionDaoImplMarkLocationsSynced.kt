package com.pelrono.history

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun markLocationsSynced(
  _connection: SQLiteConnection,
  _sql: String,
  locationIds: Set<String>,
) {
  // The Set means no id is bound twice, and _sql must hold exactly locationIds.size placeholders.
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  var _argIndex: Int = 1
  try {
    // One bind argument per id, in iteration order
    for (_item: String in locationIds) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

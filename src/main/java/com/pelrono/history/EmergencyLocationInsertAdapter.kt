package com.pelrono.history

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:property-naming")
internal class `EmergencyLocationInsertAdapter` : EntityInsertAdapter<EmergencyLocationEntity>() {
  /**
   * INSERT OR IGNORE: a row that clashes on the primary or another unique key is skipped without
   * error. Inserting the same id twice keeps the first row unchanged, so a repeated insert cannot
   * overwrite sync_status or attempt_count.
   */
  protected override fun createQuery(): String = "INSERT OR IGNORE INTO `emergency_locations` (`id`,`session_local_id`,`session_remote_id`,`latitude`,`longitude`,`accuracy_meters`,`provider`,`altitude_meters`,`speed_meters_per_second`,`bearing_degrees`,`captured_at_epoch_millis`,`received_at_epoch_millis`,`sync_status`,`attempt_count`,`last_attempt_at_epoch_millis`,`last_error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EmergencyLocationEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.sessionLocalId)
    val _tmpSessionRemoteId: String? = entity.sessionRemoteId
    if (_tmpSessionRemoteId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpSessionRemoteId)
    }
    statement.bindDouble(4, entity.latitude)
    statement.bindDouble(5, entity.longitude)
    // accuracyMeters is non-nullable here, unlike the session's last_accuracy_meters, so index 6
    // always gets a value.
    statement.bindDouble(6, entity.accuracyMeters.toDouble())
    val _tmpProvider: String? = entity.provider
    if (_tmpProvider == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpProvider)
    }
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
    statement.bindLong(11, entity.capturedAtEpochMillis)
    statement.bindLong(12, entity.receivedAtEpochMillis)
    statement.bindText(13, entity.syncStatus)
    // attemptCount widens from Int to Long; reading it back with toInt restores the same value.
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

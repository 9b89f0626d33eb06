package com.pelrono.history

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint:standard:class-signature", "ktlint:standard:property-naming")
internal class `EmergencySessionUpdateAdapter` : EntityDeleteOrUpdateAdapter<EmergencySessionEntity>() {
  /**
   * There are 22 placeholders: 21 SET values and then the id in WHERE. SET also writes id, and it
   * is bound to the same value as the WHERE key. UPDATE OR ABORT fails the statement on a
   * constraint clash. If no row has this id, nothing changes and no error is raised.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `emergency_sessions` SET `id` = ?,`remote_id` = ?,`driver_id` = ?,`device_id` = ?,`journey_id` = ?,`started_at_epoch_millis` = ?,`finished_at_epoch_millis` = ?,`status` = ?,`access_token_hash` = ?,`access_token_expires_at_epoch_millis` = ?,`last_latitude` = ?,`last_longitude` = ?,`last_accuracy_meters` = ?,`last_provider` = ?,`last_speed_meters_per_second` = ?,`last_bearing_degrees` = ?,`last_updated_at_epoch_millis` = ?,`location_count` = ?,`sync_status` = ?,`created_at_epoch_millis` = ?,`updated_at_epoch_millis` = ? WHERE `id` = ?"

  /**
   * The bind order must match the SET list in createQuery. Index 1 and index 22 both take
   * entity.id.
   */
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
      // The Float is widened to Double for the REAL column. A later toFloat gives back the
      // original value exactly.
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
    // locationCount is an Int widened to Long.
    statement.bindLong(18, entity.locationCount.toLong())
    statement.bindText(19, entity.syncStatus)
    statement.bindLong(20, entity.createdAtEpochMillis)
    statement.bindLong(21, entity.updatedAtEpochMillis)
    // This binds the WHERE key. Because it equals the id bound at index 1, the row keeps its
    // primary key. An entity whose id matches no row updates zero rows.
    statement.bindText(22, entity.id)
  }
}

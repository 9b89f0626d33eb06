/*
 * Upgrades the on-device database from schema version 1 to 5, with each Migration covering exactly
 * one version step. Room runs every step between the installed and target versions in order, so an
 * install at version 2 runs MIGRATION_2_3, then MIGRATION_3_4, then MIGRATION_4_5. The first three
 * steps only create tables and indexes, and the last extends existing emergency tables. Afterwards
 * Room checks the resulting schema against the entities, so every column name, type, nullability
 * and index name written here must match them exactly.
 */
package com.pelrono.history

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

private const val DATABASE_VERSION_3: Int = 3

private const val DATABASE_VERSION_4: Int = 4

private const val DATABASE_VERSION_5: Int = 5

object WorkstationMigrations {
    /**
     * Adds the three security tables. IF NOT EXISTS leaves a table that is already present
     * untouched, so a pre-existing table with different columns is not corrected here and would
     * fail Room's schema check instead.
     */
    val MIGRATION_1_2: Migration = object : Migration(
        startVersion = 1,
        endVersion = 2,
    ) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `security_requirements` (
                        `id` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `description` TEXT NOT NULL,
                        `severity` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `reason` TEXT NOT NULL,
                        `recommended_action` TEXT NOT NULL,
                        `user_fixable` INTEGER NOT NULL,
                        `checked_at_epoch_millis` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent(),
            )
            // is_primary is stored as INTEGER 0 or 1, the form Room uses for a Kotlin Boolean.
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `emergency_contacts` (
                        `id` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `validation_status` TEXT NOT NULL,
                        `is_primary` INTEGER NOT NULL,
                        `created_at_epoch_millis` INTEGER NOT NULL,
                        `updated_at_epoch_millis` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent(),
            )
            // requirement_id, contact_id and note are the only nullable columns, matching the
            // mapper, where requirementId?.name writes NULL for an event tied to no requirement.
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `security_events` (
                        `id` TEXT NOT NULL,
                        `occurred_at_epoch_millis` INTEGER NOT NULL,
                        `type` TEXT NOT NULL,
                        `result` TEXT NOT NULL,
                        `requirement_id` TEXT,
                        `contact_id` TEXT,
                        `note` TEXT,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent(),
            )
        }
    }

    /**
     * Adds the ride tables, with distance_km and duration_minutes nullable while gross_value_cents
     * is a required INTEGER.
     */
    val MIGRATION_2_3: Migration = object : Migration(
        startVersion = 2,
        endVersion = DATABASE_VERSION_3,
    ) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `rides` (
                        `id` TEXT NOT NULL,
                        `journey_id` TEXT NOT NULL,
                        `created_at_epoch_millis` INTEGER NOT NULL,
                        `started_at_epoch_millis` INTEGER,
                        `finished_at_epoch_millis` INTEGER,
                        `origin` TEXT NOT NULL,
                        `destination` TEXT NOT NULL,
                        `distance_km` REAL,
                        `duration_minutes` INTEGER,
                        `gross_value_cents` INTEGER NOT NULL,
                        `notes` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent(),
            )
            // Each event references its journey and ride by id but declares no foreign keys, so
            // SQLite never checks that those rows exist.
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `ride_events` (
                        `id` TEXT NOT NULL,
                        `occurred_at_epoch_millis` INTEGER NOT NULL,
                        `journey_id` TEXT NOT NULL,
                        `ride_id` TEXT NOT NULL,
                        `type` TEXT NOT NULL,
                        `previous_status` TEXT,
                        `new_status` TEXT,
                        `result` TEXT NOT NULL,
                        `note` TEXT,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent(),
            )
        }
    }

    /**
     * Adds the emergency session and location tables before their indexes, because CREATE INDEX
     * fails on a table that does not exist yet.
     */
    val MIGRATION_3_4: Migration = object : Migration(
        startVersion = DATABASE_VERSION_3,
        endVersion = DATABASE_VERSION_4,
    ) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `emergency_sessions` (
                        `id` TEXT NOT NULL,
                        `remote_id` TEXT,
                        `driver_id` TEXT NOT NULL,
                        `device_id` TEXT NOT NULL,
                        `journey_id` TEXT NOT NULL,
                        `started_at_epoch_millis` INTEGER NOT NULL,
                        `finished_at_epoch_millis` INTEGER,
                        `status` TEXT NOT NULL,
                        `access_token_hash` TEXT,
                        `access_token_expires_at_epoch_millis` INTEGER,
                        `last_latitude` REAL,
                        `last_longitude` REAL,
                        `last_accuracy_meters` REAL,
                        `last_speed_meters_per_second` REAL,
                        `last_bearing_degrees` REAL,
                        `last_updated_at_epoch_millis` INTEGER,
                        `sync_status` TEXT NOT NULL,
                        `created_at_epoch_millis` INTEGER NOT NULL,
                        `updated_at_epoch_millis` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent(),
            )
            // session_local_id is a foreign key to emergency_sessions. With NO ACTION, SQLite
            // neither cascades nor nulls child rows, and while enforcement is on it rejects
            // deleting a session that still has locations.
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `emergency_locations` (
                        `id` TEXT NOT NULL,
                        `session_local_id` TEXT NOT NULL,
                        `session_remote_id` TEXT,
                        `latitude` REAL NOT NULL,
                        `longitude` REAL NOT NULL,
                        `accuracy_meters` REAL NOT NULL,
                        `altitude_meters` REAL,
                        `speed_meters_per_second` REAL,
                        `bearing_degrees` REAL,
                        `captured_at_epoch_millis` INTEGER NOT NULL,
                        `received_at_epoch_millis` INTEGER NOT NULL,
                        `sync_status` TEXT NOT NULL,
                        `attempt_count` INTEGER NOT NULL,
                        `last_attempt_at_epoch_millis` INTEGER,
                        `last_error` TEXT,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`session_local_id`) REFERENCES `emergency_sessions`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION
                    )
                """.trimIndent(),
            )
            // Index names follow Room's index_<table>_<columns> pattern, and Room compares these
            // names when it validates the schema.
            connection.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_emergency_sessions_journey_id` ON `emergency_sessions` (`journey_id`)",
            )
            // No two sessions can share a remote id. SQLite treats NULLs as distinct, though, so
            // any number of sessions without a remote id can coexist.
            connection.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_emergency_sessions_remote_id` ON `emergency_sessions` (`remote_id`)",
            )
            connection.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_emergency_sessions_status` ON `emergency_sessions` (`status`)",
            )
            connection.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_emergency_sessions_sync_status` ON `emergency_sessions` (`sync_status`)",
            )
            connection.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_emergency_locations_session_local_id` ON `emergency_locations` (`session_local_id`)",
            )
            connection.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_emergency_locations_session_remote_id` ON `emergency_locations` (`session_remote_id`)",
            )
            // Column order matters: the index serves lookups that filter on sync_status and read
            // in capture-time order, but it cannot help a query on captured_at_epoch_millis alone.
            connection.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_emergency_locations_sync_status_captured_at_epoch_millis` ON `emergency_locations` (`sync_status`, `captured_at_epoch_millis`)",
            )
        }
    }

    /**
     * Statement order matters here, because the backfill UPDATE writes location_count, which
     * exists only after the second ALTER runs.
     */
    val MIGRATION_4_5: Migration = object : Migration(
        startVersion = DATABASE_VERSION_4,
        endVersion = DATABASE_VERSION_5,
    ) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing sessions get NULL for last_provider, and existing locations likewise get
            // NULL for provider below.
            connection.execSQL("ALTER TABLE `emergency_sessions` ADD COLUMN `last_provider` TEXT")
            // SQLite refuses to add a NOT NULL column without a default to a table that may hold
            // rows. DEFAULT 0 fills every existing session until the backfill replaces it.
            connection.execSQL(
                "ALTER TABLE `emergency_sessions` ADD COLUMN `location_count` INTEGER NOT NULL DEFAULT 0",
            )
            // The backfill's correlated subquery counts the locations for each session, so a
            // session with three stored locations gets 3. One with none gets 0, since COUNT(*)
            // over no rows returns 0, not NULL.
            connection.execSQL("ALTER TABLE `emergency_locations` ADD COLUMN `provider` TEXT")
            // Backfill the new counter from the locations already stored for each session.
            connection.execSQL(
                """
                    UPDATE `emergency_sessions`
                    SET `location_count` = (
                        SELECT COUNT(*)
                        FROM `emergency_locations`
                        WHERE `emergency_locations`.`session_local_id` = `emergency_sessions`.`id`
                    )
                """.trimIndent(),
            )
        }
    }
}

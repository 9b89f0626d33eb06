/*
 * Describes the SQLite schema for Room at schema version 5 and keeps existing databases in line
 * with it. There are nine app tables: journeys, rides and their event logs, security requirements
 * and events, emergency contacts, and emergency sessions with their captured locations. The
 * createAllTables method builds the tables on a fresh database. The dropAllTables method removes
 * them for destructive rebuilds. The onOpen method turns on foreign key enforcement for each
 * connection and starts change tracking. The onValidateSchema method compares every table as
 * SQLite reports it against the layout written here and stops at the first mismatch. The CREATE
 * statements, the index list and the validation maps describe the same layout twice, so any column
 * or index change has to be made in both places.
 */
package com.pelrono.history

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Room calls this delegate when it creates, opens, migrates or validates the database; the
 * database field is used only in onOpen to start the invalidation tracker. The constructor passes
 * the schema version, then the identity hash that createAllTables also writes into
 * room_master_table, then the legacy identity hash. If the version or the stored hash does not
 * match, Room does not accept the database as it stands.
 */
class WorkstationDatabaseOpenDelegate(
    private val database: WorkstationDatabase_Impl
) : RoomOpenDelegate(
    5,
    "c7e16c9ad32f4609fd29e08165634dbc",
    "6fd446a6c7802e6a620e5b758a3ab5bc",
) {
    /**
     * Runs only for a database with no schema yet. Each statement uses IF NOT EXISTS, so running
     * it again over existing tables leaves them and their rows untouched instead of failing.
     */
    override suspend fun createAllTables(connection: SQLiteConnection): Unit {
        // The journey id is free TEXT supplied by the caller, not an autoincrement key.
        // ended_at_epoch_millis is the only nullable column, so a row with a null end time is a
        // journey without an end time. is_internal_development is stored as INTEGER, as SQLite has
        // no boolean type.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `journeys` (`id` TEXT NOT NULL, `state` TEXT NOT NULL, `created_at_epoch_millis` INTEGER NOT NULL, `started_at_epoch_millis` INTEGER NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, `ended_at_epoch_millis` INTEGER, `is_internal_development` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
        // journey_id is nullable and has no foreign key, so an event can be logged with no
        // journey, or with an id that has no journeys row. Nothing in this schema stops that.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `journey_events` (`id` TEXT NOT NULL, `occurred_at_epoch_millis` INTEGER NOT NULL, `journey_id` TEXT, `type` TEXT NOT NULL, `previous_state` TEXT, `new_state` TEXT, `result` TEXT NOT NULL, `rejection_reason` TEXT, `note` TEXT, PRIMARY KEY(`id`))",
        )
        // Every column except the key is NOT NULL, so inserts must fill name, description,
        // severity, status, reason and recommended_action, even if only with empty text.
        // user_fixable is a 0/1 INTEGER.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `security_requirements` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `severity` TEXT NOT NULL, `status` TEXT NOT NULL, `reason` TEXT NOT NULL, `recommended_action` TEXT NOT NULL, `user_fixable` INTEGER NOT NULL, `checked_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
        // is_primary is a plain 0/1 column with no unique index. The schema itself does not limit
        // how many contacts are marked primary.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `emergency_contacts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `validation_status` TEXT NOT NULL, `is_primary` INTEGER NOT NULL, `created_at_epoch_millis` INTEGER NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
        // requirement_id and contact_id are nullable TEXT columns with no foreign keys. An event
        // may name a requirement, a contact, both or neither, and the database does not check that
        // the referenced rows exist.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `security_events` (`id` TEXT NOT NULL, `occurred_at_epoch_millis` INTEGER NOT NULL, `type` TEXT NOT NULL, `result` TEXT NOT NULL, `requirement_id` TEXT, `contact_id` TEXT, `note` TEXT, PRIMARY KEY(`id`))",
        )
        // journey_id is required here but not enforced by a foreign key. Money is held as whole
        // cents in an INTEGER, which avoids floating point rounding: 12.50 is stored as 1250.
        // distance_km is REAL and, like duration_minutes and the start and finish times, may be
        // null.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `rides` (`id` TEXT NOT NULL, `journey_id` TEXT NOT NULL, `created_at_epoch_millis` INTEGER NOT NULL, `started_at_epoch_millis` INTEGER, `finished_at_epoch_millis` INTEGER, `origin` TEXT NOT NULL, `destination` TEXT NOT NULL, `distance_km` REAL, `duration_minutes` INTEGER, `gross_value_cents` INTEGER NOT NULL, `notes` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`id`))",
        )
        // Unlike journey_events, both journey_id and ride_id are NOT NULL, so every ride event
        // must name a journey and a ride. Neither is checked against the parent tables.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `ride_events` (`id` TEXT NOT NULL, `occurred_at_epoch_millis` INTEGER NOT NULL, `journey_id` TEXT NOT NULL, `ride_id` TEXT NOT NULL, `type` TEXT NOT NULL, `previous_status` TEXT, `new_status` TEXT, `result` TEXT NOT NULL, `note` TEXT, PRIMARY KEY(`id`))",
        )
        // A session keeps a local id as its primary key and an optional remote_id, which stays
        // null until one is set. The last_* columns mirror the most recent position and are all
        // nullable. location_count and sync_status are required, so new rows must supply them
        // explicitly; there are no column defaults.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `emergency_sessions` (`id` TEXT NOT NULL, `remote_id` TEXT, `driver_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `journey_id` TEXT NOT NULL, `started_at_epoch_millis` INTEGER NOT NULL, `finished_at_epoch_millis` INTEGER, `status` TEXT NOT NULL, `access_token_hash` TEXT, `access_token_expires_at_epoch_millis` INTEGER, `last_latitude` REAL, `last_longitude` REAL, `last_accuracy_meters` REAL, `last_provider` TEXT, `last_speed_meters_per_second` REAL, `last_bearing_degrees` REAL, `last_updated_at_epoch_millis` INTEGER, `location_count` INTEGER NOT NULL, `sync_status` TEXT NOT NULL, `created_at_epoch_millis` INTEGER NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
        // Non-unique index on journey_id, so looking up the sessions of one journey does not scan
        // the whole table.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_emergency_sessions_journey_id` ON `emergency_sessions` (`journey_id`)",
        )
        // Unique on remote_id. SQLite treats NULLs as distinct in a unique index, so many sessions
        // can still wait with remote_id null. A second row that reuses a non-null remote_id makes
        // the insert or update fail with a constraint error.
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_emergency_sessions_remote_id` ON `emergency_sessions` (`remote_id`)",
        )
        // Non-unique index used for filtering sessions by status.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_emergency_sessions_status` ON `emergency_sessions` (`status`)",
        )
        // Non-unique index on sync_status, separate from the status index, so the two columns can
        // each be filtered without scanning the table.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_emergency_sessions_sync_status` ON `emergency_sessions` (`sync_status`)",
        )
        // session_local_id must match an emergency_sessions id once foreign keys are on, which
        // onOpen turns on. With NO ACTION, inserting a location for a missing session fails, and
        // deleting or re-keying a session that still has locations fails at statement end.
        // session_remote_id is a plain nullable copy with no constraint.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `emergency_locations` (`id` TEXT NOT NULL, `session_local_id` TEXT NOT NULL, `session_remote_id` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy_meters` REAL NOT NULL, `provider` TEXT, `altitude_meters` REAL, `speed_meters_per_second` REAL, `bearing_degrees` REAL, `captured_at_epoch_millis` INTEGER NOT NULL, `received_at_epoch_millis` INTEGER NOT NULL, `sync_status` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `last_attempt_at_epoch_millis` INTEGER, `last_error` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`session_local_id`) REFERENCES `emergency_sessions`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        )
        // Index on the foreign key column. It serves lookups by session and the parent-row checks
        // SQLite makes when a session is deleted or its id changes.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_emergency_locations_session_local_id` ON `emergency_locations` (`session_local_id`)",
        )
        // Non-unique, because many locations belong to one remote session; null values are
        // allowed.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_emergency_locations_session_remote_id` ON `emergency_locations` (`session_remote_id`)",
        )
        // Column order matters in this index. It serves filters on sync_status alone, or on
        // sync_status together with a range or ordering on captured_at_epoch_millis. A query that
        // filters on captured_at_epoch_millis alone cannot use it.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_emergency_locations_sync_status_captured_at_epoch_millis` ON `emergency_locations` (`sync_status`, `captured_at_epoch_millis`)",
        )
        // Room stores the schema identity hash in this table and compares it with the hash given
        // to the constructor when the database is opened.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
        )
        // The fixed row id makes OR REPLACE overwrite the same single row, so the table never
        // holds more than one hash. The literal must stay equal to the constructor's identity
        // hash, or Room will reject the database it just created.
        connection.execSQL(
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c7e16c9ad32f4609fd29e08165634dbc')",
        )
    }

    /**
     * Used when Room rebuilds the database destructively, before createAllTables runs again. The
     * four emergency_sessions indexes and three emergency_locations indexes are dropped together
     * with their tables. room_master_table is not dropped; the later INSERT OR REPLACE overwrites
     * its row.
     */
    override suspend fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL(
            "DROP TABLE IF EXISTS `journeys`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `journey_events`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `security_requirements`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `emergency_contacts`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `security_events`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `rides`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `ride_events`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `emergency_sessions`",
        )
        connection.execSQL(
            "DROP TABLE IF EXISTS `emergency_locations`",
        )
    }

    public override suspend fun onCreate(connection: SQLiteConnection): Unit {
    }

    /**
     * Runs each time a connection is opened, after creation or migration, so the settings made
     * here apply to every connection Room uses.
     */
    public override suspend fun onOpen(connection: SQLiteConnection): Unit {
        // SQLite keeps foreign key enforcement off by default and the setting is per connection,
        // so it must be repeated on every open. Without it, the emergency_locations reference to
        // emergency_sessions is stored but never checked.
        connection.execSQL(
            "PRAGMA foreign_keys = ON",
        )
        // Lets the shared database instance register this connection for change tracking, so
        // observers of these tables are told when rows are written.
        database.initInvalidationTracker(connection)
    }

    public override suspend fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes Room's sync triggers for FTS tables before migrations run, so the triggers do
        // not fire or break while tables are being altered.
        dropFtsSyncTriggers(connection)
    }

    public override suspend fun onPostMigrate(connection: SQLiteConnection): Unit {
    }

    /**
     * Called after migrations run. For each table, in a fixed order, it builds the expected
     * TableInfo, reads the actual one with read, and returns a failed result for the first table
     * that differs. Tables after that one are not checked. A true result with no message means all
     * nine tables match.
     */
    public override suspend fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Keyed by column name, so the map's insertion order does not affect the comparison; only
        // the set of names and each column's details do.
        val _columnsJourneys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, not-null flag, position in the primary key
        // (1 for the only key column, 0 for all others), default value (none here) and where the
        // definition came from.
        _columnsJourneys.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneys.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneys.put("created_at_epoch_millis", TableInfo.Column("created_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneys.put("started_at_epoch_millis", TableInfo.Column("started_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneys.put("updated_at_epoch_millis", TableInfo.Column("updated_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false flag marks ended_at_epoch_millis as nullable, matching the CREATE statement.
        // If the live column were NOT NULL, this table would fail validation.
        _columnsJourneys.put("ended_at_epoch_millis", TableInfo.Column("ended_at_epoch_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneys.put("is_internal_development", TableInfo.Column("is_internal_development", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the journeys table is expected to have no foreign keys and none of the
        // named indexes.
        val _foreignKeysJourneys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJourneys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJourneys: TableInfo = TableInfo("journeys", _columnsJourneys, _foreignKeysJourneys, _indicesJourneys)
        // Reads the live table's columns, foreign keys and indexes from SQLite on this connection.
        val _existingJourneys: TableInfo = read(connection, "journeys")
        // Any difference in columns, types, nullability, key positions, foreign keys or indexes
        // ends validation here.
        if (!_infoJourneys.equals(_existingJourneys)) {
            // trimMargin removes everything up to each "|", so the message reads
            // "journeys(...JourneyEntity)." and then lines holding " Expected:" and the expected
            // info, a blank line, " Found:" and the live info. The table name and the entity class
            // are written out so the failing table can be traced.
            return ValidationResult(false, """
                    |journeys(com.pelrono.history.JourneyEntity).
                    | Expected:
                    |""".trimMargin() + _infoJourneys + """
                    |
                    | Found:
                    |""".trimMargin() + _existingJourneys)
        }
        val _columnsJourneyEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsJourneyEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneyEvents.put("occurred_at_epoch_millis", TableInfo.Column("occurred_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expected nullable, matching the journey_events CREATE statement. The journey_id columns
        // of rides and ride_events are expected NOT NULL instead.
        _columnsJourneyEvents.put("journey_id", TableInfo.Column("journey_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneyEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneyEvents.put("previous_state", TableInfo.Column("previous_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneyEvents.put("new_state", TableInfo.Column("new_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneyEvents.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneyEvents.put("rejection_reason", TableInfo.Column("rejection_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJourneyEvents.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJourneyEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJourneyEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJourneyEvents: TableInfo = TableInfo("journey_events", _columnsJourneyEvents, _foreignKeysJourneyEvents, _indicesJourneyEvents)
        val _existingJourneyEvents: TableInfo = read(connection, "journey_events")
        if (!_infoJourneyEvents.equals(_existingJourneyEvents)) {
            return ValidationResult(false, """
                    |journey_events(com.pelrono.history.JourneyEventEntity).
                    | Expected:
                    |""".trimMargin() + _infoJourneyEvents + """
                    |
                    | Found:
                    |""".trimMargin() + _existingJourneyEvents)
        }
        // The same check applied to security_requirements; all nine columns except none are
        // expected NOT NULL.
        val _columnsSecurityRequirements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecurityRequirements.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("recommended_action", TableInfo.Column("recommended_action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("user_fixable", TableInfo.Column("user_fixable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityRequirements.put("checked_at_epoch_millis", TableInfo.Column("checked_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSecurityRequirements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecurityRequirements: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSecurityRequirements: TableInfo = TableInfo("security_requirements", _columnsSecurityRequirements, _foreignKeysSecurityRequirements, _indicesSecurityRequirements)
        val _existingSecurityRequirements: TableInfo = read(connection, "security_requirements")
        if (!_infoSecurityRequirements.equals(_existingSecurityRequirements)) {
            return ValidationResult(false, """
                    |security_requirements(com.pelrono.history.SecurityRequirementEntity).
                    | Expected:
                    |""".trimMargin() + _infoSecurityRequirements + """
                    |
                    | Found:
                    |""".trimMargin() + _existingSecurityRequirements)
        }
        // Checks emergency_contacts; every column is expected NOT NULL, with id as the only key
        // column.
        val _columnsEmergencyContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEmergencyContacts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyContacts.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyContacts.put("validation_status", TableInfo.Column("validation_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyContacts.put("is_primary", TableInfo.Column("is_primary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyContacts.put("created_at_epoch_millis", TableInfo.Column("created_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyContacts.put("updated_at_epoch_millis", TableInfo.Column("updated_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmergencyContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEmergencyContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEmergencyContacts: TableInfo = TableInfo("emergency_contacts", _columnsEmergencyContacts, _foreignKeysEmergencyContacts, _indicesEmergencyContacts)
        val _existingEmergencyContacts: TableInfo = read(connection, "emergency_contacts")
        if (!_infoEmergencyContacts.equals(_existingEmergencyContacts)) {
            return ValidationResult(false, """
                    |emergency_contacts(com.pelrono.history.EmergencyContactEntity).
                    | Expected:
                    |""".trimMargin() + _infoEmergencyContacts + """
                    |
                    | Found:
                    |""".trimMargin() + _existingEmergencyContacts)
        }
        // Checks security_events; requirement_id, contact_id and note are expected nullable and
        // there are no foreign keys.
        val _columnsSecurityEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSecurityEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("occurred_at_epoch_millis", TableInfo.Column("occurred_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("requirement_id", TableInfo.Column("requirement_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("contact_id", TableInfo.Column("contact_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSecurityEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecurityEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSecurityEvents: TableInfo = TableInfo("security_events", _columnsSecurityEvents, _foreignKeysSecurityEvents, _indicesSecurityEvents)
        val _existingSecurityEvents: TableInfo = read(connection, "security_events")
        if (!_infoSecurityEvents.equals(_existingSecurityEvents)) {
            return ValidationResult(false, """
                    |security_events(com.pelrono.history.SecurityEventEntity).
                    | Expected:
                    |""".trimMargin() + _infoSecurityEvents + """
                    |
                    | Found:
                    |""".trimMargin() + _existingSecurityEvents)
        }
        // Checks rides; changing a money or distance column's type here without changing the
        // CREATE statement would make every fresh database fail validation.
        val _columnsRides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRides.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("journey_id", TableInfo.Column("journey_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("created_at_epoch_millis", TableInfo.Column("created_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("started_at_epoch_millis", TableInfo.Column("started_at_epoch_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("finished_at_epoch_millis", TableInfo.Column("finished_at_epoch_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("destination", TableInfo.Column("destination", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // REAL here must match the REAL declared for distance_km in the CREATE statement.
        _columnsRides.put("distance_km", TableInfo.Column("distance_km", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("duration_minutes", TableInfo.Column("duration_minutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("gross_value_cents", TableInfo.Column("gross_value_cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRides: TableInfo = TableInfo("rides", _columnsRides, _foreignKeysRides, _indicesRides)
        val _existingRides: TableInfo = read(connection, "rides")
        if (!_infoRides.equals(_existingRides)) {
            return ValidationResult(false, """
                    |rides(com.pelrono.history.RideEntity).
                    | Expected:
                    |""".trimMargin() + _infoRides + """
                    |
                    | Found:
                    |""".trimMargin() + _existingRides)
        }
        // Checks ride_events; journey_id and ride_id are both expected NOT NULL here.
        val _columnsRideEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRideEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("occurred_at_epoch_millis", TableInfo.Column("occurred_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("journey_id", TableInfo.Column("journey_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("ride_id", TableInfo.Column("ride_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("previous_status", TableInfo.Column("previous_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("new_status", TableInfo.Column("new_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideEvents.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRideEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRideEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRideEvents: TableInfo = TableInfo("ride_events", _columnsRideEvents, _foreignKeysRideEvents, _indicesRideEvents)
        val _existingRideEvents: TableInfo = read(connection, "ride_events")
        if (!_infoRideEvents.equals(_existingRideEvents)) {
            return ValidationResult(false, """
                    |ride_events(com.pelrono.history.RideEventEntity).
                    | Expected:
                    |""".trimMargin() + _infoRideEvents + """
                    |
                    | Found:
                    |""".trimMargin() + _existingRideEvents)
        }
        // Checks emergency_sessions; it is the first table whose expected layout includes indexes.
        val _columnsEmergencySessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEmergencySessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("driver_id", TableInfo.Column("driver_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("device_id", TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("journey_id", TableInfo.Column("journey_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("started_at_epoch_millis", TableInfo.Column("started_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("finished_at_epoch_millis", TableInfo.Column("finished_at_epoch_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("access_token_hash", TableInfo.Column("access_token_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("access_token_expires_at_epoch_millis", TableInfo.Column("access_token_expires_at_epoch_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("last_latitude", TableInfo.Column("last_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("last_longitude", TableInfo.Column("last_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("last_accuracy_meters", TableInfo.Column("last_accuracy_meters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("last_provider", TableInfo.Column("last_provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("last_speed_meters_per_second", TableInfo.Column("last_speed_meters_per_second", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("last_bearing_degrees", TableInfo.Column("last_bearing_degrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("last_updated_at_epoch_millis", TableInfo.Column("last_updated_at_epoch_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("location_count", TableInfo.Column("location_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("created_at_epoch_millis", TableInfo.Column("created_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySessions.put("updated_at_epoch_millis", TableInfo.Column("updated_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmergencySessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEmergencySessions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each Index is given its name, a uniqueness flag, its column list and a sort order for
        // each column. These must match the CREATE INDEX statements exactly, name included.
        _indicesEmergencySessions.add(TableInfo.Index("index_emergency_sessions_journey_id", false, listOf("journey_id"), listOf("ASC")))
        // The true flag mirrors the UNIQUE on remote_id. Dropping UNIQUE from either place alone
        // would fail validation.
        _indicesEmergencySessions.add(TableInfo.Index("index_emergency_sessions_remote_id", true, listOf("remote_id"), listOf("ASC")))
        _indicesEmergencySessions.add(TableInfo.Index("index_emergency_sessions_status", false, listOf("status"), listOf("ASC")))
        _indicesEmergencySessions.add(TableInfo.Index("index_emergency_sessions_sync_status", false, listOf("sync_status"), listOf("ASC")))
        val _infoEmergencySessions: TableInfo = TableInfo("emergency_sessions", _columnsEmergencySessions, _foreignKeysEmergencySessions, _indicesEmergencySessions)
        val _existingEmergencySessions: TableInfo = read(connection, "emergency_sessions")
        if (!_infoEmergencySessions.equals(_existingEmergencySessions)) {
            return ValidationResult(false, """
                    |emergency_sessions(com.pelrono.history.EmergencySessionEntity).
                    | Expected:
                    |""".trimMargin() + _infoEmergencySessions + """
                    |
                    | Found:
                    |""".trimMargin() + _existingEmergencySessions)
        }
        // Checks emergency_locations, which is the only table expected to carry a foreign key.
        val _columnsEmergencyLocations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEmergencyLocations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("session_local_id", TableInfo.Column("session_local_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("session_remote_id", TableInfo.Column("session_remote_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("accuracy_meters", TableInfo.Column("accuracy_meters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("provider", TableInfo.Column("provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("altitude_meters", TableInfo.Column("altitude_meters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("speed_meters_per_second", TableInfo.Column("speed_meters_per_second", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("bearing_degrees", TableInfo.Column("bearing_degrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("captured_at_epoch_millis", TableInfo.Column("captured_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("received_at_epoch_millis", TableInfo.Column("received_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("last_attempt_at_epoch_millis", TableInfo.Column("last_attempt_at_epoch_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyLocations.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmergencyLocations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the parent table, the ON DELETE and ON UPDATE actions, the child
        // columns and the parent columns. They must match the FOREIGN KEY clause in the CREATE
        // statement.
        _foreignKeysEmergencyLocations.add(TableInfo.ForeignKey("emergency_sessions", "NO ACTION", "NO ACTION", listOf("session_local_id"), listOf("id")))
        val _indicesEmergencyLocations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEmergencyLocations.add(TableInfo.Index("index_emergency_locations_session_local_id", false, listOf("session_local_id"), listOf("ASC")))
        _indicesEmergencyLocations.add(TableInfo.Index("index_emergency_locations_session_remote_id", false, listOf("session_remote_id"), listOf("ASC")))
        // Two columns, each listed with its own ASC order. The lists must stay the same length and
        // in the same order as in the CREATE INDEX statement.
        _indicesEmergencyLocations.add(TableInfo.Index("index_emergency_locations_sync_status_captured_at_epoch_millis", false, listOf("sync_status", "captured_at_epoch_millis"), listOf("ASC", "ASC")))
        val _infoEmergencyLocations: TableInfo = TableInfo("emergency_locations", _columnsEmergencyLocations, _foreignKeysEmergencyLocations, _indicesEmergencyLocations)
        val _existingEmergencyLocations: TableInfo = read(connection, "emergency_locations")
        if (!_infoEmergencyLocations.equals(_existingEmergencyLocations)) {
            return ValidationResult(false, """
                    |emergency_locations(com.pelrono.history.EmergencyLocationEntity).
                    | Expected:
                    |""".trimMargin() + _infoEmergencyLocations + """
                    |
                    | Found:
                    |""".trimMargin() + _existingEmergencyLocations)
        }
        // Reached only when all nine tables matched, so no message is given.
        return ValidationResult(true, null)
    }
}

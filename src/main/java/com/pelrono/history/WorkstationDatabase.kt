/*
 * Room database at schema version 5 that registers the journey, ride, security and emergency
 * tables and exposes one DAO per area. exportSchema asks Room to write each version's schema out
 * at build time. WorkstationDatabaseConstructor is the object Room uses to build an instance of
 * this abstract class.
 */
package com.pelrono.history

import androidx.room3.ConstructedBy
import androidx.room3.Database
import androidx.room3.RoomDatabase

@Database(
    entities = [
        JourneyEntity::class,
        JourneyEventEntity::class,
        RideEntity::class,
        RideEventEntity::class,
        SecurityRequirementEntity::class,
        EmergencyContactEntity::class,
        SecurityEventEntity::class,
        EmergencySessionEntity::class,
        EmergencyLocationEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
@ConstructedBy(WorkstationDatabaseConstructor::class)
abstract class WorkstationDatabase : RoomDatabase() {

    abstract fun emergencySessionDao(): EmergencySessionDao

    abstract fun journeyDao(): JourneyDao

    abstract fun rideDao(): RideDao

    abstract fun securityDao(): SecurityDao
}

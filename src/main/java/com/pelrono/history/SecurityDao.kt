/*
 * Declares the Room queries and inserts for emergency contacts, security requirements and security
 * events.
 */
package com.pelrono.history

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SecurityDao {
    /**
     * LIMIT 1 returns at most one row; if several rows are flagged primary, the query does not fix
     * which one comes back.
     */
    @Query("SELECT * FROM emergency_contacts WHERE isPrimary = 1 LIMIT 1")
    fun observePrimaryEmergencyContact(): Flow<EmergencyContactEntity?>

    @Query("SELECT * FROM emergency_contacts WHERE isPrimary = 1 LIMIT 1")
    suspend fun loadPrimaryEmergencyContact(): EmergencyContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEmergencyContact(contact: EmergencyContactEntity)

    /**
     * REPLACE overwrites a stored row when an item's primary key already exists, rather than
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRequirements(requirements: List<SecurityRequirementEntity>)

    @Query("SELECT * FROM security_requirements ORDER BY label ASC")
    suspend fun listRequirements(): List<SecurityRequirementEntity>

    /**
     * With the default conflict strategy, a repeated event id aborts the insert with a constraint
     * error.
     */
    @Insert
    suspend fun insertSecurityEvent(event: SecurityEventEntity)

    @Query("SELECT * FROM security_events ORDER BY occurredAtEpochMillis DESC")
    suspend fun listSecurityEvents(): List<SecurityEventEntity>
}

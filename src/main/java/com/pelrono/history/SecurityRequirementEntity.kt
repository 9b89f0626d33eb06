/*
 * Room row for one security requirement, keyed by its id string so each requirement has at most
 * one row. Its snake_case column names and Boolean-as-INTEGER field must match the table that
 * MIGRATION_1_2 creates.
 */
package com.pelrono.history

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "security_requirements")
data class SecurityRequirementEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val description: String,
    val severity: String,
    val status: String,
    val reason: String,
    @ColumnInfo(name = "recommended_action")
    val recommendedAction: String,
    @ColumnInfo(name = "user_fixable")
    val userFixable: Boolean,
    @ColumnInfo(name = "checked_at_epoch_millis")
    val checkedAtEpochMillis: Long,
)

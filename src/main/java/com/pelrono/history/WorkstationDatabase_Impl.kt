/*
 * Supplies the Room database for the journey, ride and security tables. It hands opening to
 * WorkstationDatabaseOpenDelegate, registers nine tables with the invalidation tracker and builds
 * each DAO on first use, with this database as its connection source. The tracker's table list
 * lets a DAO flow, such as the primary emergency contact, run its query again when a write touches
 * its table. clearAllTables empties the same nine tables.
 */
package com.pelrono.history

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegate
import androidx.room3.migration.AutoMigrationSpec
import androidx.room3.migration.Migration
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WorkstationDatabase_Impl : WorkstationDatabase() {
  /**
   * Each DAO is created on the first call to its accessor, and the same instance is returned
   * afterwards; a Kotlin lazy synchronizes that first creation by default.
   */
  private val _emergencySessionDao: Lazy<EmergencySessionDao> = lazy {
    EmergencySessionDao_Impl(this)
  }

  private val _journeyDao: Lazy<JourneyDao> = lazy {
    JourneyDao_Impl(this)
  }

  private val _rideDao: Lazy<RideDao> = lazy {
    RideDao_Impl(this)
  }

  private val _securityDao: Lazy<SecurityDao> = lazy {
    SecurityDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = WorkstationDatabaseOpenDelegate(this)
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables and no views are registered; only writes to the tables named here can make
    // a flow run its query again.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "journeys", "journey_events",
        "rides", "ride_events", "security_requirements", "emergency_contacts", "security_events",
        "emergency_sessions", "emergency_locations")
  }

  /**
   * onOpen of WorkstationDatabaseOpenDelegate runs outside this class, so it reaches the protected
   * tracker set-up of RoomDatabase through here.
   */
  internal suspend fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  public override suspend fun clearAllTables() {
    // Deletes the rows of every listed table and leaves the schema in place.
    performClear(this, true, "journeys", "journey_events", "rides", "ride_events",
        "security_requirements", "emergency_contacts", "security_events", "emergency_sessions",
        "emergency_locations")
  }

  protected override fun getRequiredColumnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // One entry per DAO interface, each filled from the list in that DAO's own companion object.
    _typeConvertersMap.put(EmergencySessionDao::class, EmergencySessionDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(JourneyDao::class, JourneyDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(RideDao::class, RideDao_Impl.getRequiredColumnConverters())
    _typeConvertersMap.put(SecurityDao::class, SecurityDao_Impl.getRequiredColumnConverters())
    return _typeConvertersMap
  }

  protected override fun getRequiredDaoReturnTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(EmergencySessionDao::class, EmergencySessionDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(JourneyDao::class, JourneyDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(RideDao::class, RideDao_Impl.getRequiredDaoReturnTypeConverters())
    _typeConvertersMap.put(SecurityDao::class, SecurityDao_Impl.getRequiredDaoReturnTypeConverters())
    return _typeConvertersMap
  }

  /**
   * An empty set and an empty list: this database declares no automatic migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built instance, so repeated calls share one DAO.
   */
  public override fun emergencySessionDao(): EmergencySessionDao = _emergencySessionDao.value

  public override fun journeyDao(): JourneyDao = _journeyDao.value

  public override fun rideDao(): RideDao = _rideDao.value

  public override fun securityDao(): SecurityDao = _securityDao.value
}

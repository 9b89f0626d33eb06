/*
 * Lets Room build WorkstationDatabase by returning a new WorkstationDatabase_Impl.
 */
package com.pelrono.history

import androidx.room3.RoomDatabaseConstructor

public object WorkstationDatabaseConstructor : RoomDatabaseConstructor<WorkstationDatabase> {
  override fun initialize(): WorkstationDatabase = WorkstationDatabase_Impl()
}

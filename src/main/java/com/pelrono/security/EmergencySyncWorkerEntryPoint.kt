/*
 * Hilt entry point installed in the singleton component that lets the worker fetch both sync use
 * cases from the application graph.
 */
package com.pelrono.security

import com.pelrono.core.security.SyncEmergencyLocations
import com.pelrono.core.security.SyncEmergencySession

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface EmergencySyncWorkerEntryPoint {
    fun syncEmergencySession(): SyncEmergencySession
    fun syncEmergencyLocations(): SyncEmergencyLocations
}

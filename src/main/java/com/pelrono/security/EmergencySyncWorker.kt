package com.pelrono.security

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import dagger.hilt.android.EntryPointAccessors

class EmergencySyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // This worker is not built by Hilt, so dependencies come from the singleton entry point.
        val entryPoint = EntryPointAccessors.fromApplication(
            applicationContext,
            EmergencySyncWorkerEntryPoint::class.java,
        )
        // The session syncs before its locations; any throw retries both steps.
        return try {
            entryPoint.syncEmergencySession().invoke()
            entryPoint.syncEmergencyLocations().invoke()
            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}

/*
 * WorkManager worker that syncs the emergency session and then its locations. It is built without
 * injection, so it pulls both use cases from the Hilt singleton graph through an entry point.
 */
package com.pelrono.security

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.pelrono.core.security.EmergencySessionResult

import dagger.hilt.android.EntryPointAccessors

class EmergencySyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val entryPoint = EntryPointAccessors.fromApplication(
            applicationContext,
            EmergencySyncWorkerEntryPoint::class.java,
        )
        // The session syncs before its locations; any throw, or a failed session sync, retries
        // both steps.
        return try {
            val session = entryPoint.syncEmergencySession().invoke()
            entryPoint.syncEmergencyLocations().invoke()
            // The location sync's result is not inspected; only a session Failure, or a throw,
            // returns retry, which WorkManager reschedules with the request's backoff.
            if (session is EmergencySessionResult.Failure) Result.retry() else Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}

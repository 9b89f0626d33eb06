package com.pelrono.security

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.pelrono.core.security.EmergencySyncScheduler

import java.util.concurrent.TimeUnit

private const val EMERGENCY_SYNC_WORK_NAME = "emergency_session_sync"
/**
 * Backoff delay in seconds, i.e. 30 s.
 */
private const val EMERGENCY_SYNC_BACKOFF_SECONDS = 30L

/**
 * Queues EmergencySyncWorker as one unique work; a request made while it is still queued or
 * running runs after it, so what was recorded after that run read is sent too.
 */
class WorkManagerEmergencySyncScheduler(
    private val context: Context,
) : EmergencySyncScheduler {
    override fun schedule() {
        val request = OneTimeWorkRequestBuilder<EmergencySyncWorker>()
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, EMERGENCY_SYNC_BACKOFF_SECONDS, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(EMERGENCY_SYNC_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}

/*
 * Follows the device's location during an emergency session, hands each usable fix to the
 * recording use case and publishes progress through a state flow. start() takes the mutex, tears
 * down any earlier session and checks permission and providers. It then registers a continuous
 * listener, arms a first-fix timeout, replays a recent cached fix and asks for one fresh fix.
 * Every fix from these sources goes through handleLocation, which filters it, records it on a
 * background scope and moves to Tracking only if the same session is still active. The mutex
 * guards the session id, listener, timeout job and cancellation signal, but the provider callbacks
 * write state without it.
 */
package com.pelrono.security

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import com.pelrono.core.security.EmergencyLocationSample
import com.pelrono.core.security.EmergencySessionResult
import com.pelrono.core.security.EmergencyTrackerFailureReason
import com.pelrono.core.security.EmergencyTrackerState
import com.pelrono.core.security.EmergencyTrackerUnavailableReason
import com.pelrono.core.security.LocationTracker
import com.pelrono.core.security.RecordEmergencyLocation
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds at most one session at a time; a new start replaces whatever session was running.
 */
class AndroidLocationTracker(
    private val context: Context,
    private val recordEmergencyLocation: RecordEmergencyLocation,
    private val config: EmergencyLocationTrackerConfig = EmergencyLocationTrackerConfig(),
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) : LocationTracker {
    private val locationManager = context.getSystemService(LocationManager::class.java)

    /**
     * With a SupervisorJob, a failing record or timeout coroutine does not cancel the scope, so
     * later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val mutex = Mutex()

    private val mutableState = MutableStateFlow<EmergencyTrackerState>(EmergencyTrackerState.Idle)

    override val state: StateFlow<EmergencyTrackerState> = mutableState.asStateFlow()

    /**
     * A non-null listener means updates are registered, and start() also uses it to detect a
     * session that is already running.
     */
    private var listener: LocationListener? = null

    private var activeSessionId: String? = null

    private var firstFixTimeoutJob: Job? = null

    private var currentLocationCancellation: CancellationSignal? = null

    override suspend fun start(sessionId: String) {
        mutex.withLock {
            // Starting the same session again is a no-op only while its listener exists, so a
            // session that ended Unavailable can be retried with the same id.
            if (activeSessionId == sessionId && listener != null) return

            // Tearing down first means an Unavailable outcome below leaves nothing registered from
            // the previous session.
            stopLocked()

            if (!hasLocationPermission()) {
                mutableState.value = EmergencyTrackerState.Unavailable(
                    EmergencyTrackerUnavailableReason.LOCATION_PERMISSION_MISSING
                )
                return
            }

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ) {
                mutableState.value = EmergencyTrackerState.Unavailable(
                    EmergencyTrackerUnavailableReason.LOCATION_DISABLED
                )
                return
            }

            mutableState.value = EmergencyTrackerState.Starting
            // Set before any fix source is started, because handleLocation captures this id to tie
            // results to the session.
            activeSessionId = sessionId

            val nextListener = listener()
            listener = nextListener
            requestUpdates(nextListener)
            mutableState.value = EmergencyTrackerState.Searching
            scheduleFirstFixTimeout(sessionId)
            // The cached fix goes first, so a recent location can be recorded before the fresh
            // request answers.
            publishLastKnownLocation()
            requestCurrentLocation(nextListener)
        }
    }

    override suspend fun stop() {
        mutex.withLock {
            stopLocked()
            mutableState.value = EmergencyTrackerState.Idle
        }
    }

    /**
     * Callers must hold the mutex. Clearing the session id makes records still in flight from the
     * old session fail the session check in handleLocation.
     */
    private fun stopLocked() {
        firstFixTimeoutJob?.cancel()
        firstFixTimeoutJob = null

        currentLocationCancellation?.cancel()
        currentLocationCancellation = null

        listener?.let(locationManager::removeUpdates)
        listener = null
        activeSessionId = null
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates(listener: LocationListener) {
        // GPS is preferred over network. If both were switched off since start(), nothing is
        // registered and the state stays Searching until the timeout fires.
        val provider = when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER

            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER

            else -> return
        }

        // Callbacks arrive on the main looper, no more often than normalIntervalMillis and only
        // after the device moves minimumDisplacementMeters.
        locationManager.requestLocationUpdates(
            provider,
            config.normalIntervalMillis,
            config.minimumDisplacementMeters,
            listener,
            Looper.getMainLooper()
        )
    }

    @SuppressLint("MissingPermission")
    private fun requestCurrentLocation(listener: LocationListener) {
        val provider = when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER

            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER

            else -> return
        }

        runCatching {
            // On API 30 and above, the signal is kept so stopLocked can cancel the pending
            // request, and a null result is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cancellationSignal = CancellationSignal()
                currentLocationCancellation = cancellationSignal
                locationManager.getCurrentLocation(
                    provider,
                    cancellationSignal,
                    context.mainExecutor
                ) { location -> location?.let(::handleLocation) }
            } else {
                // Reuses the session listener, so removeUpdates in stopLocked also drops this
                // one-shot request.
                @Suppress("DEPRECATION")
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
        }.onFailure {
            // Marks the session Failed, but the continuous listener stays registered, so a later
            // successful record can still reach Tracking.
            mutableState.value = EmergencyTrackerState.Failed(
                EmergencyTrackerFailureReason.TECHNICAL_FAILURE
            )
        }
    }

    /**
     * For example, with firstFixTimeoutMillis of 30000 and no successful record by then, the same
     * session becomes Unavailable. A success arriving later still sets Tracking.
     */
    private fun scheduleFirstFixTimeout(sessionId: String) {
        firstFixTimeoutJob?.cancel()
        firstFixTimeoutJob = scope.launch {
            delay(config.firstFixTimeoutMillis)
            mutex.withLock {
                if (activeSessionId == sessionId
                    && mutableState.value != EmergencyTrackerState.Tracking
                ) {
                    mutableState.value = EmergencyTrackerState.Unavailable(
                        EmergencyTrackerUnavailableReason.PROVIDER_UNAVAILABLE
                    )
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun publishLastKnownLocation() {
        // Picks the newest cached fix across both providers, and a provider that throws simply
        // drops out. With maximumLocationAgeMillis of 120000, a fix 60000 ms old is handled and
        // one 180000 ms old is discarded.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider ->
                runCatching {
                    if (locationManager.isProviderEnabled(provider)) {
                        locationManager.getLastKnownLocation(provider)
                    } else {
                        null
                    }
                }.getOrNull()
            }
            .maxByOrNull(Location::getTime)
            ?.takeIf { location ->
                System.currentTimeMillis() - location.time <= config.maximumLocationAgeMillis
            }
            ?.let(::handleLocation)
    }

    /**
     * A fresh object per start, so removing updates for one session cannot touch another session's
     * registration.
     */
    private fun listener(): LocationListener =
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                handleLocation(location)
            }

            // Reports Unavailable when either provider turns off, even if the other is still on,
            // and does not check the session.
            override fun onProviderDisabled(provider: String) {
                mutableState.value = EmergencyTrackerState.Unavailable(
                    EmergencyTrackerUnavailableReason.LOCATION_DISABLED
                )
            }

            override fun onProviderEnabled(provider: String) {
                mutableState.value = EmergencyTrackerState.Searching
            }

            @Deprecated("Kept for compatibility with Android API levels below 29.")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                // Nothing to do; only fixes and provider on/off changes affect state.
                Unit
            }
        }

    private fun handleLocation(location: Location) {
        // Rejected fixes are dropped silently, and the timeout stays armed.
        if (!isUsable(location)) return
        // The session the fix belongs to: a result that lands after a stop or a new start leaves
        // the state alone.
        val sessionId = activeSessionId

        // Recording runs off the caller's thread, so main-looper callbacks are not blocked by the
        // use case.
        scope.launch {
            val result = runCatching {
                // Altitude, speed and bearing become null when the fix lacks them. A time of zero
                // or less falls back to the current clock.
                recordEmergencyLocation(
                    EmergencyLocationSample(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        accuracyMeters = location.accuracy,
                        provider = location.provider,
                        altitudeMeters = location.altitude.takeIf { location.hasAltitude() },
                        speedMetersPerSecond = location.speed.takeIf { location.hasSpeed() },
                        bearingDegrees = location.bearing.takeIf { location.hasBearing() },
                        capturedAt = Instant.ofEpochMilli(
                            location.time.takeIf { it > 0L } ?: System.currentTimeMillis()
                        )
                    )
                )
            }

            mutex.withLock {
                // A result for a session that was stopped or replaced while recording leaves the
                // state alone.
                if (activeSessionId != sessionId) return@withLock
                result.onFailure {
                    mutableState.value = EmergencyTrackerState.Failed(
                        EmergencyTrackerFailureReason.TECHNICAL_FAILURE
                    )
                }
                // Only a Success result cancels the timeout and moves to Tracking; any other
                // result leaves the state as it was.
                result.onSuccess { sessionResult ->
                    if (sessionResult is EmergencySessionResult.Success) {
                        firstFixTimeoutJob?.cancel()
                        mutableState.value = EmergencyTrackerState.Tracking
                    }
                }
            }
        }
    }

    /**
     * For example, with minimumAcceptedAccuracyMeters of 50, a fix at 35 m passes, one at 80 m is
     * rejected, and a fix without accuracy is always rejected.
     */
    private fun isUsable(location: Location): Boolean =
        location.latitude in -90.0..90.0 &&
            location.longitude in -180.0..180.0 &&
            location.hasAccuracy() &&
            location.accuracy <= config.minimumAcceptedAccuracyMeters

    /**
     * Either fine or coarse permission is enough to start tracking.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
}

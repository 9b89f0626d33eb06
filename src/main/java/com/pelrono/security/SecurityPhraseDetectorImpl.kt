/*
 * Listens for a configured security phrase through a speech recognition engine and publishes its
 * progress as a state flow. start checks the configuration and the engine, then launches one
 * collector of engine events. Every event, like start and stop, is handled under a single mutex,
 * so the flags, configuration and counters only change while it is held. Matching partial or final
 * text moves the state to Detected and stops the engine, while end of speech, an unmatched final
 * result or a recoverable error schedules a restart with a growing delay. stop clears the flags
 * and cancels the collector, so a restart still pending finds the flags cleared and does nothing.
 */
package com.pelrono.security

import com.pelrono.core.security.SecurityPhraseConfiguration
import com.pelrono.core.security.SecurityPhraseDetector
import com.pelrono.core.security.SecurityPhraseDetectorError
import com.pelrono.core.security.SecurityPhraseDetectorState
import com.pelrono.core.security.SecurityPhraseUnavailableReason

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SecurityPhraseDetectorImpl(
    private val engine: SpeechRecognitionEngine,
    private val matcher: SecurityPhraseMatcher = SecurityPhraseMatcher(),
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) : SecurityPhraseDetector {

    /**
     * SupervisorJob keeps a failure in one child, the event collector or a delayed restart, from
     * cancelling the scope and its other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val mutex = Mutex()

    private val mutableState = MutableStateFlow<SecurityPhraseDetectorState>(SecurityPhraseDetectorState.Idle)
    override val state: StateFlow<SecurityPhraseDetectorState> = mutableState.asStateFlow()

    private var configuration: SecurityPhraseConfiguration? = null

    /**
     * shouldListen is cleared by stop, by a detection and by an unrecoverable error.
     * detectionLocked is set only by a detection and is cleared by the next start or stop. Event
     * handling and delayed restarts do nothing while either one blocks.
     */
    private var shouldListen: Boolean = false
    private var detectionLocked: Boolean = false

    private var eventsJob: Job? = null

    /**
     * Neither start nor stop resets this, so the detection cooldown carries across sessions.
     */
    private var lastDetectionAt: Long = 0L
    /**
     * Incremented on every scheduled restart, including ones after end of speech, and reset by
     * start or a Ready event. It scales the restart delay.
     */
    private var repeatedFailures: Int = 0

    override suspend fun start(configuration: SecurityPhraseConfiguration) {
        mutex.withLock {
            val normalizedPhrase = matcher.sanitizeConfiguration(configuration.phrase)

            if (!configuration.enabled || normalizedPhrase.isBlank()) {
                mutableState.value = SecurityPhraseDetectorState.Unavailable(
                    reason = SecurityPhraseUnavailableReason.MISSING_CONFIGURATION
                )
                return
            }

            if (!engine.isAvailable()) {
                mutableState.value = SecurityPhraseDetectorState.Unavailable(
                    reason = SecurityPhraseUnavailableReason.RECOGNIZER_UNAVAILABLE
                )
                return
            }

            // The sanitized phrase is stored, so later matches compare text against the normalized
            // form.
            this.configuration = configuration.copy(phrase = normalizedPhrase)
            shouldListen = true
            detectionLocked = false
            repeatedFailures = 0

            // The collector from an earlier start is reused if still active, so repeated start
            // calls don't handle each event twice.
            observeEvents()
            startEngineLocked(SecurityPhraseDetectorState.Starting)
        }
    }

    override suspend fun stop() {
        mutex.withLock {
            shouldListen = false
            detectionLocked = false
            configuration = null
            eventsJob?.cancel()
            eventsJob = null
            engine.stopListening()
            mutableState.value = SecurityPhraseDetectorState.Idle
        }
    }

    private fun observeEvents() {
        if (eventsJob?.isActive == true) return
        eventsJob = scope.launch {
            engine.events.collect { event ->
                handleEvent(event)
            }
        }
    }

    private suspend fun handleEvent(event: SpeechRecognitionEvent) {
        mutex.withLock {
            // Events arriving after stop, a detection or a fatal error are dropped.
            if (!shouldListen || detectionLocked) return

            when (event) {
                SpeechRecognitionEvent.Ready -> {
                    // Resetting the count sends the next restart delay back to the 500 ms base.
                    repeatedFailures = 0
                    mutableState.value = SecurityPhraseDetectorState.Listening
                }

                is SpeechRecognitionEvent.PartialResult -> detectOrContinue(event.text)
                is SpeechRecognitionEvent.FinalResult -> detectOrRestart(event.text)

                SpeechRecognitionEvent.EndOfSpeech -> restartAfterDelayLocked()
                is SpeechRecognitionEvent.Error -> handleErrorLocked(event.error)
            }
        }
    }

    private suspend fun detectOrContinue(text: String) {
        val phrase = configuration?.phrase ?: return
        if (!matcher.matches(phrase, text)) return

        markDetectedLocked()
    }

    private suspend fun detectOrRestart(text: String) {
        detectOrContinue(text)
        // A final result that matched and locked detection skips the restart. A match ignored by
        // the cooldown, like no match at all, leads to a restart.
        if (shouldListen && !detectionLocked) {
            restartAfterDelayLocked()
        }
    }

    // Ignores detections within 10 seconds of the previous one.
    private suspend fun markDetectedLocked() {
        val now = System.currentTimeMillis()
        // Example: with a detection at 20,000 ms and a new match at 27,000 ms, the gap of 7,000 is
        // below 10,000, so the match is ignored and listening continues.
        if (now - lastDetectionAt < DETECTION_COOLDOWN_MILLIS) return

        lastDetectionAt = now
        detectionLocked = true
        shouldListen = false
        engine.stopListening()
        mutableState.value = SecurityPhraseDetectorState.Detected
    }

    private suspend fun handleErrorLocked(error: SecurityPhraseDetectorError) {
        val shouldRecover = error in setOf(
            SecurityPhraseDetectorError.NO_MATCH,
            SecurityPhraseDetectorError.SPEECH_TIMEOUT,
            SecurityPhraseDetectorError.NETWORK,
            SecurityPhraseDetectorError.CLIENT,
            SecurityPhraseDetectorError.RECOGNIZER_BUSY
        )

        // Failed is set even for recoverable errors. It stays until the delayed restart replaces it
        // with Restarting, so observers of this conflated state see it.
        mutableState.value = SecurityPhraseDetectorState.Failed(error)

        // Any error outside the set above ends listening until start is called again, leaving the
        // state at Failed.
        if (!shouldRecover) {
            shouldListen = false
            return
        }

        restartAfterDelayLocked()
    }

    private suspend fun restartAfterDelayLocked() {
        if (!shouldListen || detectionLocked) return

        repeatedFailures += 1
        // Example: the first restart waits 500 ms, the second 1,000 ms and the fourth 2,000 ms.
        // From the tenth onward the wait is capped at 5,000 ms.
        val delayMs = (BASE_RESTART_DELAY_MILLIS * repeatedFailures).coerceAtMost(MAX_RESTART_DELAY_MILLIS)

        // A Failed state set just before this call is kept, so observers see the error rather than
        // Restarting.
        if (mutableState.value !is SecurityPhraseDetectorState.Failed) {
            mutableState.value = SecurityPhraseDetectorState.Restarting
        }

        // The delay runs outside the mutex, so events and stop can proceed meanwhile. The lock is
        // then retaken and the flags rechecked before the engine starts.
        scope.launch {
            delay(delayMs)
            mutex.withLock {
                if (!shouldListen || detectionLocked) return@withLock
                startEngineLocked(SecurityPhraseDetectorState.Restarting)
            }
        }
    }

    private suspend fun startEngineLocked(state: SecurityPhraseDetectorState) {
        mutableState.value = state
        // Stopping first makes each start begin a fresh session. An exception from either call
        // becomes Failed(CLIENT) and another delayed retry, which also raises the failure count.
        runCatching {
            engine.stopListening()
            engine.startListening()
        }.onFailure {
            mutableState.value = SecurityPhraseDetectorState.Failed(SecurityPhraseDetectorError.CLIENT)
            restartAfterDelayLocked()
        }
    }
}

private const val BASE_RESTART_DELAY_MILLIS = 500L

private const val MAX_RESTART_DELAY_MILLIS = 5_000L

private const val DETECTION_COOLDOWN_MILLIS = 10_000L

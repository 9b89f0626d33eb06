/*
 * Wraps the platform SpeechRecognizer and turns its listener callbacks into SpeechRecognitionEvent
 * values on a shared flow. startListening and stopListening switch to mainDispatcher before
 * touching the recognizer. The recognizer is created on the first start and reused afterwards.
 * Each start reattaches the listener and sends a fresh intent asking for free-form Brazilian
 * Portuguese with partial results. A results bundle is split into one event per non-blank
 * candidate text.
 */
package com.pelrono.security

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.pelrono.core.security.SecurityPhraseDetectorError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Caps candidates per result, so one onResults call can emit up to three FinalResult events.
 */
private const val MAX_RECOGNITION_RESULTS = 3

class AndroidSpeechRecognitionEngine(
    private val context: Context,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : SpeechRecognitionEngine {
    /**
     * With 16 extra slots and DROP_OLDEST, tryEmit never fails or blocks the callback; a slow
     * collector loses the oldest events, and emissions with no collector are lost.
     */
    private val mutableEvents: MutableSharedFlow<SpeechRecognitionEvent> = MutableSharedFlow(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Only read or written inside withContext(mainDispatcher), which keeps access on that
     * dispatcher.
     */
    private var recognizer: SpeechRecognizer? = null

    override val events: SharedFlow<SpeechRecognitionEvent> = mutableEvents

    override fun isAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    override suspend fun startListening() {
        withContext(mainDispatcher) {
            val speechRecognizer = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
                recognizer = it
            }
            speechRecognizer.setRecognitionListener(listener)
            speechRecognizer.startListening(intent())
        }
    }

    override suspend fun stopListening() {
        withContext(mainDispatcher) {
            // Does nothing if listening never started; the recognizer is kept rather than
            // destroyed, so the next start reuses it.
            recognizer?.cancel()
        }
    }

    private fun intent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
        )
        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            Locale.forLanguageTag("pt-BR").toLanguageTag(),
        )
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RECOGNITION_RESULTS)
    }

    /**
     * Speech start, volume, raw buffer and generic event callbacks are ignored; only the other
     * five produce events.
     */
    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            mutableEvents.tryEmit(SpeechRecognitionEvent.Ready)
        }

        override fun onBeginningOfSpeech() = Unit

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
            mutableEvents.tryEmit(SpeechRecognitionEvent.EndOfSpeech)
        }

        override fun onError(error: Int) {
            mutableEvents.tryEmit(SpeechRecognitionEvent.Error(error.toDetectorError()))
        }

        override fun onResults(results: Bundle?) {
            // For example, a bundle holding "call help", " ", "call" emits two FinalResult events
            // in that order.
            results.texts().forEach { text ->
                mutableEvents.tryEmit(SpeechRecognitionEvent.FinalResult(text))
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            partialResults.texts().forEach { text ->
                mutableEvents.tryEmit(SpeechRecognitionEvent.PartialResult(text))
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /**
     * A null bundle or a missing key gives an empty list, so no event is emitted.
     */
    private fun Bundle?.texts(): List<String> = this
        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        .orEmpty()
        .filter { it.isNotBlank() }

    /**
     * Both network codes collapse to NETWORK; any unlisted code maps to UNKNOWN.
     */
    private fun Int.toDetectorError(): SecurityPhraseDetectorError = when (this) {
        SpeechRecognizer.ERROR_AUDIO -> SecurityPhraseDetectorError.AUDIO_UNAVAILABLE
        SpeechRecognizer.ERROR_CLIENT -> SecurityPhraseDetectorError.CLIENT
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            SecurityPhraseDetectorError.INSUFFICIENT_PERMISSIONS
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> SecurityPhraseDetectorError.NETWORK
        SpeechRecognizer.ERROR_NO_MATCH -> SecurityPhraseDetectorError.NO_MATCH
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> SecurityPhraseDetectorError.RECOGNIZER_BUSY
        SpeechRecognizer.ERROR_SERVER -> SecurityPhraseDetectorError.SERVER
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> SecurityPhraseDetectorError.SPEECH_TIMEOUT
        else -> SecurityPhraseDetectorError.UNKNOWN
    }
}

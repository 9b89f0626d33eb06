/*
 * Checks whether a configured phrase appears as a contiguous run of whole words in recognized
 * text, after both pass through the same normalizer. A blank side, or a phrase with more words
 * than the text, never matches.
 */
package com.pelrono.security

class SecurityPhraseMatcher(
    private val normalizer: SecurityPhraseNormalizer = SecurityPhraseNormalizer()
) {
    fun sanitizeConfiguration(value: String): String = normalizer.normalize(value)

    fun matches(configuredPhrase: String, recognizedText: String): Boolean {
        val normalizedPhrase = normalizer.normalize(configuredPhrase)
        val normalizedText = normalizer.normalize(recognizedText)
        if (normalizedPhrase.isBlank() || normalizedText.isBlank()) {
            return false
        }

        val phraseTokens = normalizedPhrase.split(" ")
        val textTokens = normalizedText.split(" ")
        if (phraseTokens.size > textTokens.size) {
            return false
        }

        // For example, normalized phrase "a b" matches text "x a b" through the windows [x, a] and
        // [a, b], but does not match "a x b".
        return textTokens.windowed(phraseTokens.size).any { candidate ->
            candidate == phraseTokens
        }
    }
}

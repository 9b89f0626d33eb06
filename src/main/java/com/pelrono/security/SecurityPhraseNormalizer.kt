/*
 * Reduces phrase text to a canonical form so inputs that differ only in accents, case, punctuation
 * or spacing match.
 */
package com.pelrono.security

import java.text.Normalizer
import java.util.Locale

class SecurityPhraseNormalizer(
    private val locale: Locale = Locale.forLanguageTag("pt-BR"),
) {
    // Lowercases, strips diacritics and punctuation, and collapses whitespace.
    fun normalize(value: String): String {
        // NFD must run before mark removal so accented letters split into base letter plus mark;
        // for example "  Olá, Mundo! " becomes "ola mundo".
        return value
            .trim()
            .lowercase(locale)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^\\p{L}\\p{Nd}\\s]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}

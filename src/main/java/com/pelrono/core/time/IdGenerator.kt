/*
 * Exposes string identifier creation through an interface so any generator can be injected.
 */
package com.pelrono.core.time

interface IdGenerator {
    fun nextId(): String
}

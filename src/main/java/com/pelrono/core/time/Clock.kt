/*
 * Exposes the current instant through an interface so any time source can be injected.
 */
package com.pelrono.core.time

import java.time.Instant

interface Clock {
    fun now(): Instant
}

/*
 * Implements Clock by reading the system clock's current instant on every call.
 */
package com.pelrono.core.time

import java.time.Instant

class SystemClock : Clock {
    override fun now(): Instant = Instant.now()
}

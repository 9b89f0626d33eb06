/*
 * Implements IdGenerator by returning a new random UUID string on every call.
 */
package com.pelrono.core.time

import java.util.UUID

class UuidGenerator : IdGenerator {
    override fun nextId(): String = UUID.randomUUID().toString()
}

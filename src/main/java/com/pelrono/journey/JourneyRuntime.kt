/*
 * Groups clock, id generator and coroutine dispatcher; the dispatcher is Dispatchers.Default
 * unless one is passed in.
 */
package com.pelrono.journey

import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class JourneyRuntime(
    val clock: Clock,
    val idGenerator: IdGenerator,
    val dispatcher: CoroutineDispatcher = Dispatchers.Default,
)

/*
 * Groups the collaborators the security code needs into one data class, so they travel together
 * and get equality and copy for free; only the dispatcher has a default, Dispatchers.Default, and
 * every other field must be supplied.
 */
package com.pelrono.security

import com.pelrono.core.security.SecurityPermissionChecker
import com.pelrono.core.security.SecurityReleaseGate
import com.pelrono.core.security.SecurityRepository
import com.pelrono.core.time.Clock
import com.pelrono.core.time.IdGenerator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class SecurityCoordinatorDependencies(
    val repository: SecurityRepository,
    val permissionChecker: SecurityPermissionChecker,
    val evaluator: SecurityEvaluator,
    val releaseGate: SecurityReleaseGate,
    val contactValidator: EmergencyContactValidator,
    val clock: Clock,
    val idGenerator: IdGenerator,
    val dispatcher: CoroutineDispatcher = Dispatchers.Default
)

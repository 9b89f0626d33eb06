/*
 * Bundles the security readiness provider and build info into one value for passing around.
 */
package com.pelrono.journey

import com.pelrono.core.build.AppBuildInfo
import com.pelrono.core.security.SecurityReadinessProvider

data class JourneyPolicy(
    val securityReadinessProvider: SecurityReadinessProvider,
    val buildInfo: AppBuildInfo,
)

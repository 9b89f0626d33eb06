/*
 * Builds a snapshot of five permission checks in a fixed order: notifications, microphone, fine
 * location, coarse location, then background location. Checks that depend on the platform version
 * return NOT_REQUIRED below their API level and leave androidPermission null; all others go
 * through checkRuntimePermission, which asks ContextCompat for the current grant state. Nothing is
 * cached, so each call to checkRequiredPermissions reads live state. Each check calls clock.now()
 * on its own, so timestamps within one list can differ slightly.
 */
package com.pelrono.security

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.pelrono.core.security.SecurityPermissionCheck
import com.pelrono.core.security.SecurityPermissionChecker
import com.pelrono.core.security.SecurityPermissionId
import com.pelrono.core.security.SecurityPermissionStatus
import com.pelrono.core.time.Clock

class AndroidSecurityPermissionChecker(
    private val context: Context,
    private val clock: Clock,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) : SecurityPermissionChecker {
    override suspend fun checkRequiredPermissions(): List<SecurityPermissionCheck> = listOf(
        checkPostNotifications(),
        checkRecordAudio(),
        checkLocation(SecurityPermissionId.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        checkLocation(SecurityPermissionId.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        checkBackgroundLocation(),
    )

    private fun checkPostNotifications(): SecurityPermissionCheck {
        // TIRAMISU is API 33; below it notifications are not a runtime permission, e.g. sdkInt 32
        // yields NOT_REQUIRED.
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            return SecurityPermissionCheck(
                id = SecurityPermissionId.POST_NOTIFICATIONS,
                androidPermission = null,
                status = SecurityPermissionStatus.NOT_REQUIRED,
                canRequestAgain = false,
                requiresSettings = false,
                checkedAt = clock.now(),
            )
        }
        return checkRuntimePermission(
            id = SecurityPermissionId.POST_NOTIFICATIONS,
            permission = Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    private fun checkRecordAudio(): SecurityPermissionCheck = checkRuntimePermission(
        id = SecurityPermissionId.RECORD_AUDIO,
        permission = Manifest.permission.RECORD_AUDIO,
    )

    /**
     * Fine and coarse are checked separately, so coarse can report GRANTED while fine reports
     * DENIED.
     */
    private fun checkLocation(
        id: SecurityPermissionId,
        permission: String,
    ): SecurityPermissionCheck = checkRuntimePermission(id, permission)

    private fun checkBackgroundLocation(): SecurityPermissionCheck {
        // Q is API 29, where background location became its own permission; earlier levels report
        // NOT_REQUIRED.
        if (sdkInt < Build.VERSION_CODES.Q) {
            return SecurityPermissionCheck(
                id = SecurityPermissionId.ACCESS_BACKGROUND_LOCATION,
                androidPermission = null,
                status = SecurityPermissionStatus.NOT_REQUIRED,
                canRequestAgain = false,
                requiresSettings = false,
                checkedAt = clock.now(),
            )
        }
        return checkRuntimePermission(
            id = SecurityPermissionId.ACCESS_BACKGROUND_LOCATION,
            permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
    }

    private fun checkRuntimePermission(
        id: SecurityPermissionId,
        permission: String,
    ): SecurityPermissionCheck {
        // Any result other than PERMISSION_GRANTED counts as denied.
        val granted = ContextCompat.checkSelfPermission(
            context,
            permission,
        ) == PackageManager.PERMISSION_GRANTED

        // canRequestAgain is exactly the inverse of granted. requiresSettings is always false,
        // because nothing here computes it.
        return SecurityPermissionCheck(
            id = id,
            androidPermission = permission,
            status = if (granted) SecurityPermissionStatus.GRANTED else SecurityPermissionStatus.DENIED,
            canRequestAgain = !granted,
            requiresSettings = false,
            checkedAt = clock.now(),
        )
    }
}

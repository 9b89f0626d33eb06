/*
 * Android application class whose Hilt-generated base sets up dependency injection.
 */
package com.pelrono

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class WorkstationApplication : Hilt_WorkstationApplication()

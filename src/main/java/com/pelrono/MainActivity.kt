/*
 * Shows the journey screen and checks the backend's version document for a newer build, offering
 * an APK download dialog when one exists. The check runs off the main thread and feeds a
 * remembered flag, and the dialog shows only while that flag is true. Every dialog button and
 * every dismissal clears the flag. Any network, parsing or package lookup failure counts as no
 * update.
 */
package com.pelrono

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import com.pelrono.journey.JourneyRoute
import com.pelrono.journey.JourneyViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Scoped to this activity, so the same view model outlives configuration changes while this
     * activity's task is alive.
     */
    private val viewModel: JourneyViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WorkstationTheme {
                var updateAvailable by remember { mutableStateOf(false) }
                // Keyed on Unit, so the check runs once each time this content enters composition,
                // including after the activity is recreated.
                LaunchedEffect(Unit) { updateAvailable = serverHasNewerVersion() }
                JourneyRoute(viewModel)
                if (updateAvailable) {
                    AlertDialog(
                        onDismissRequest = { updateAvailable = false },
                        title = { Text("Atualização disponível") },
                        confirmButton = {
                            TextButton(onClick = {
                                updateAvailable = false
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.apkDownloadUrl)))
                            }) { Text("Baixar APK") }
                        },
                        dismissButton = {
                            TextButton(onClick = { updateAvailable = false }) { Text("Agora não") }
                        }
                    )
                }
            }
        }
    }

    private suspend fun serverHasNewerVersion(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URL(AppConfig.versionUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5_000
                readTimeout = 5_000
            }
            try {
                // A non-2xx status ends the check with false, and the finally block still
                // disconnects.
                if (connection.responseCode !in 200..299) return@runCatching false
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // Compared against the installed version code.
                val installedVersion = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                // A missing or non-numeric versionCode falls back to 1, so with installed version
                // 3 the check yields 1 > 3, which is false.
                val remoteVersion = JSONObject(body).optInt("versionCode", 1)
                // The Int is widened to Long for the comparison.
                remoteVersion > installedVersion
            } finally {
                // Runs on the early return and on exceptions as well as on success.
                connection.disconnect()
            }
        }.getOrDefault(false)
    }
}

@Composable internal fun WorkstationTheme(content: @Composable () -> Unit) { MaterialTheme { content() } }

/*
 * Sends an emergency session's start, location batches and finish to a configured HTTP API as JSON
 * POSTs and turns each reply into an EmergencyRemoteResult. Each public method first checks that
 * the base URL passes validEmergencyApiBaseUrl. Sync and finish also require the session's
 * remoteId. Each method then builds its body from string templates and passes a status-and-body
 * mapper to post. post runs on the IO dispatcher and turns any thrown error, including one raised
 * in a mapper, into TemporaryFailure, so callers receive a result instead of an exception.
 */
package com.pelrono.security

import android.util.Log
import com.pelrono.core.security.EmergencyLocation
import com.pelrono.core.security.EmergencyRemoteResult
import com.pelrono.core.security.EmergencySession
import com.pelrono.core.security.EmergencySessionRemoteDataSource
import com.pelrono.core.security.EmergencySessionRemoteStart
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpEmergencySessionRemoteDataSource(
    private val baseUrl: String,
    private val allowLocalDevelopmentHosts: Boolean = false,
) : EmergencySessionRemoteDataSource {
    /**
     * Recomputed on every read rather than cached. Null means the value is blank, unparsable, not
     * http(s), has no host, or names a local host while local hosts are disallowed.
     */
    private val validatedBaseUrl: String?
        get() = validEmergencyApiBaseUrl(baseUrl, allowLocalDevelopmentHosts)

    override suspend fun startSession(session: EmergencySession): EmergencyRemoteResult {
        if (validatedBaseUrl == null) {
            return temporaryConfigurationFailure()
        }
        return post(
            path = "/emergency/session/start",
            body =
                """
                {
                  "clientSessionId":"${session.id}",
                  "driverId":"${session.driverId}",
                  "deviceId":"${session.deviceId}",
                  "startedAt":"${session.startedAt}"
                }
                """.trimIndent(),
        ) { code, body ->
            if (code == HTTP_OK || code == HTTP_CREATED) {
                // Fields missing from the reply become empty strings. An empty expiresAt makes
                // Instant.parse throw, and post's runCatching turns that into a TemporaryFailure
                // carrying the exception message.
                EmergencyRemoteResult.Started(
                    EmergencySessionRemoteStart(
                        remoteId = jsonValue(body, "sessionId"),
                        accessTokenHash = jsonValue(body, "accessToken"),
                        expiresAt = Instant.parse(jsonValue(body, "expiresAt")),
                    ),
                )
            } else {
                EmergencyRemoteResult.TemporaryFailure("Remote start failed.")
            }
        }
    }

    override suspend fun syncLocations(
        session: EmergencySession,
        locations: List<EmergencyLocation>,
    ): EmergencyRemoteResult {
        // Without a non-blank remoteId the server-side session cannot be addressed, so nothing is
        // sent.
        if (validatedBaseUrl == null || session.remoteId.isNullOrBlank()) {
            return EmergencyRemoteResult.TemporaryFailure("Emergency API is not ready.")
        }
        return post(
            path = "/emergency/session/location",
            body =
                """
            {
              "sessionId":"${session.remoteId}",
              "locations":[${locations.joinToString(",") { it.toJson() }}]
            }
            """.trimIndent(),
        ) { code, _ ->
            if (code == HTTP_OK || code == HTTP_CREATED) {
                // On 200 or 201 every id in the batch is reported synced. The reply body is
                // ignored.
                EmergencyRemoteResult.LocationsSynced(locations.map { it.id }.toSet())
            } else {
                EmergencyRemoteResult.TemporaryFailure("Location sync failed.")
            }
        }
    }

    override suspend fun finishSession(session: EmergencySession): EmergencyRemoteResult {
        if (validatedBaseUrl == null || session.remoteId.isNullOrBlank()) {
            return EmergencyRemoteResult.TemporaryFailure("Emergency API is not ready.")
        }
        // Unlike start and sync, only 200 counts as finished. A missing finishedAt is sent as the
        // current time.
        return post(
            path = "/emergency/session/finish",
            body =
                """
            {
              "sessionId":"${session.remoteId}",
              "finishedAt":"${session.finishedAt ?: Instant.now()}"
            }
            """.trimIndent(),
        ) { code, _ ->
            if (code == HTTP_OK) {
                EmergencyRemoteResult.Finished
            } else {
                EmergencyRemoteResult.TemporaryFailure("Remote finish failed.")
            }
        }
    }

    /**
     * Opens one connection per call, writes the body, and reads the reply from inputStream on 2xx
     * or from errorStream otherwise. It then passes the status and text to mapper. The finally
     * block disconnects even when writing, reading or mapping throws.
     */
    private suspend fun post(
        path: String,
        body: String,
        mapper: (Int, String) -> EmergencyRemoteResult,
    ): EmergencyRemoteResult =
        withContext(Dispatchers.IO) {
            // Everything from building the URL to running the mapper is caught here. Timeouts
            // after 5 000 ms, malformed URLs and parse errors therefore all end as
            // TemporaryFailure.
            runCatching {
                val connection =
                    (URL(checkNotNull(validatedBaseUrl) + path).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = CONNECT_TIMEOUT_MILLIS
                        readTimeout = READ_TIMEOUT_MILLIS
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                    }
                try {
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    val responseBody =
                        if (connection.responseCode in 200..299) {
                            connection.inputStream.bufferedReader().use { it.readText() }
                        } else {
                            // errorStream may be null when no error body exists, so mapper can
                            // receive an empty string.
                            connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                        }
                    if (connection.responseCode !in 200..299) {
                        Log.w(LOG_TAG, "HTTP ${connection.responseCode} em $path")
                    }
                    mapper(connection.responseCode, responseBody)
                } finally {
                    connection.disconnect()
                }
            }.getOrElse { throwable ->
                val reason = throwable.message ?: "Network unavailable."
                // A throwable without a message falls back to a generic network reason.
                Log.w(LOG_TAG, "Falha de rede em $path: $reason")
                EmergencyRemoteResult.TemporaryFailure(reason)
            }
        }

    private fun temporaryConfigurationFailure(): EmergencyRemoteResult.TemporaryFailure {
        Log.w(LOG_TAG, "Emergency API ausente ou inválida; sincronização pendente.")
        return EmergencyRemoteResult.TemporaryFailure("Emergency API is not configured.")
    }

    /**
     * Nullable altitude, speed and bearing are written as JSON null. Numbers are left unquoted,
     * while id and capturedAt are quoted.
     */
    private fun EmergencyLocation.toJson(): String =
        """
        {
          "clientLocationId":"${id}",
          "latitude":$latitude,
          "longitude":$longitude,
          "accuracy":$accuracyMeters,
          "altitude":${altitudeMeters ?: "null"},
          "speed":${speedMetersPerSecond ?: "null"},
          "bearing":${bearingDegrees ?: "null"},
          "capturedAt":"$capturedAt"
        }
        """.trimIndent()

    /**
     * Returns the first non-empty quoted string value for name, or an empty string. Numeric, null
     * and nested values never match.
     */
    private fun jsonValue(
        json: String,
        name: String,
    ): String = Regex("\"$name\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.get(1).orEmpty()

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 5_000
        const val READ_TIMEOUT_MILLIS = 5_000
        const val HTTP_OK = 200
        const val HTTP_CREATED = 201
        const val LOG_TAG = "EmergencyApi"
    }
}

private fun exactLocalHosts() = setOf("127.0.0.1", "10.0.2.2")

/**
 * Tests prefixes only: "172.20." matches because 20 lies in 16..31, while "172.32." does not.
 */
private fun isPrivateIpv4(ip: String) =
    ip.startsWith("10.") ||
        ip.startsWith("192.168.") ||
        (16..31).any { ip.startsWith("172.$it.") }

private fun URI.isLocalDevelopmentHost(): Boolean =
    host.equals("localhost", ignoreCase = true) ||
        host in exactLocalHosts() ||
        isPrivateIpv4(host)

/**
 * Returns the trimmed value without trailing slashes, or null. Stripping the slashes keeps "base/"
 * plus "/emergency/..." from doubling the separator. When allowLocalDevelopmentHosts is false,
 * localhost, the exact local hosts and private IPv4 hosts are rejected.
 */
internal fun validEmergencyApiBaseUrl(
    value: String,
    allowLocalDevelopmentHosts: Boolean,
): String? {
    val candidate = value.trim()
    // Text that URI cannot parse yields null, which then fails the scheme check.
    val uri = runCatching { URI(candidate) }.getOrNull()
    val valid =
        candidate.isNotBlank() &&
            uri?.scheme in setOf("http", "https") &&
            !uri?.host.isNullOrBlank() &&
            (allowLocalDevelopmentHosts || uri?.isLocalDevelopmentHost() != true)
    return if (valid) candidate.trimEnd('/') else null
}

package com.pelrono

object AppConfig {
    /**
     * Trailing slashes are stripped so each appended path gets exactly one separator.
     */
    val backendBaseUrl: String = "https://backend.example".trimEnd('/')
    val versionUrl: String = "$backendBaseUrl/version.json"
    val apkDownloadUrl: String = "$backendBaseUrl/downloads/workstation-alpha-latest.apk"
}

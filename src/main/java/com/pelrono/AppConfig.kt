package com.pelrono

object AppConfig {
    /**
     * Trailing slashes are stripped so each appended path gets exactly one separator. The JVM
     * system property workstation.backendBaseUrl, when set, points it at another backend.
     */
    val backendBaseUrl: String = System.getProperty("workstation.backendBaseUrl", "https://backend.example").trimEnd('/')
    val versionUrl: String = "$backendBaseUrl/version.json"
    val apkDownloadUrl: String = "$backendBaseUrl/downloads/workstation-alpha-latest.apk"
}

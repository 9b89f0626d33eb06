package com.pelrono.security

import java.net.URI

private fun exactLocalHosts() = setOf("127.0.0.1", "10.0.2.2")

private fun isPrivateIpv4(ip: String) =
    ip.startsWith("10.") ||
        ip.startsWith("192.168.") ||
        (16..31).any { ip.startsWith("172.$it.") }

private fun URI.isLocalDevelopmentHost(): Boolean =
    host.equals("localhost", ignoreCase = true) ||
        host in exactLocalHosts() ||
        isPrivateIpv4(host)

/**
 * Returns null for blank input, non-http(s) schemes or a missing host. Local and private hosts are
 * also rejected unless allowed.
 */
internal fun validEmergencyApiBaseUrl(
    value: String,
    allowLocalDevelopmentHosts: Boolean,
): String? {
    val candidate = value.trim()
    val uri = runCatching { URI(candidate) }.getOrNull()
    val valid =
        candidate.isNotBlank() &&
            uri?.scheme in setOf("http", "https") &&
            !uri?.host.isNullOrBlank() &&
            (allowLocalDevelopmentHosts || uri?.isLocalDevelopmentHost() != true)
    // Trailing slashes are dropped so paths starting with "/" join without doubling it.
    return if (valid) candidate.trimEnd('/') else null
}

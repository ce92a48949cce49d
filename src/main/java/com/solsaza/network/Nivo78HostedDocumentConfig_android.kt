/*
 * Exposes the hosted-document upload client id, secret and URLs from Nivo78DocHostRuntime,
 * substituting fixed default URLs when the runtime upload or session URL is blank.
 */
package com.solsaza.network

fun nivo78DocUploadClientId(): String = Nivo78DocHostRuntime.uploadClientId

fun nivo78DocUploadClientSecret(): String = Nivo78DocHostRuntime.uploadClientSecret

fun nivo78HostedDocumentUploadUrl(): String =
    Nivo78DocHostRuntime.uploadUrl.ifBlank { "https://docs-host.example/ops/api/v1/document.php" }

fun nivo78HostedDocumentUploadSessionUrl(): String =
    Nivo78DocHostRuntime.uploadSessionUrl.ifBlank {
        "https://docs-host.example/ops/api/v1/upload_session.php"
    }

package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ExternalPlatform
import com.dorsator.vabridge.core.isGarminAuthenticationFailure

import org.json.JSONObject

internal suspend fun GarminChinaService.validateWebSessionLogin(
    sessionCookie: String,
    csrfToken: String
): GarminChinaService.GarminChinaLoginResult {
    if (sessionCookie.isBlank()) {
        throw IllegalStateException("还没有捕获到佳明中国网页登录会话，请先完成登录。")
    }

    // Endpoints are tried in order. The first 2xx JSON response settles the result, so the second
    // runs only if the first fails.
    val requests = listOf(
        "current_user_profile" to config.connectBaseUrl + "/gc-api/userprofile-service/userprofile/userProfileBase",
        "current_user" to config.connectBaseUrl + "/modern/currentuser-service/user/info"
    )
    var lastFailure = "未发起校验请求。"
    // A token refreshed on one request carries over to the next.
    var resolvedCsrfToken: String? = csrfToken
    var accountName: String? = null
    for ((label, url) in requests) {
        val result = requestGarminChinaWithCsrfRefresh(
            csrfToken = resolvedCsrfToken,
            request = { currentToken ->
                val request = authenticatedGet(url, sessionCookie, currentToken, "*/*").build()
                awaitGarminChinaResponse(http, request)
            },
            responseCode = { it.code },
            onMissingCsrfToken = { resolveCsrfToken(sessionCookie, null) },
            logStatus = { message ->
                repository.setStatus(
                    ExternalPlatform.GarminChina,
                    currentStatus().copy(lastError = message)
                )
            }
        )
        val code = result.response.code
        val contentType = result.response.contentType
        val body = result.response.body
        resolvedCsrfToken = result.csrfToken
        recordHttpResult(label, result.response)
        // A non-2xx status or a non-JSON body is a failure. An authentication failure aborts at
        // once. Other failures are kept and the next endpoint is tried.
        if (code !in 200..299 || !contentType.contains("json", ignoreCase = true)) {
            val responseUrl = result.response.responseUrl
            val location = result.response.location
            if (isGarminAuthenticationFailure(code, responseUrl, location, config.ssoBaseUrl)) {
                throw GarminChinaService.GarminChinaAuthenticationException("佳明中国登录已失效，请重新网页登录。")
            }
            // Whitespace is collapsed and the preview is capped at 160 characters.
            val bodyPreview = body.replace(Regex("\\s+"), " ").take(160)
            lastFailure = buildString {
                append("HTTP ")
                append(code)
                append(" · ")
                append(contentType.ifBlank { "unknown content type" })
                append(" · ")
                append(bodyPreview)
            }
            continue
        }

        // A body that fails to parse yields null, and the login still succeeds with the fallback
        // name.
        val json = runCatching { JSONObject(body) }.getOrNull()
        val profileName = GarminChinaAccountProfile.parseReadableAccountName(json)
        if (label == "current_user_profile") {
            val userName = profileName
                ?: fetchCurrentUserAndSocialAccountName(sessionCookie, resolvedCsrfToken, json)
            accountName = userName
            return GarminChinaService.GarminChinaLoginResult(
                sessionCookie = sessionCookie,
                csrfToken = resolvedCsrfToken?.takeIf { it.isNotBlank() },
                accountName = accountName ?: "Garmin CN"
            )
        }

        accountName = profileName
            ?: fetchSocialAccountName(
                sessionCookie = sessionCookie,
                csrfToken = resolvedCsrfToken,
                availableProfiles = null,
                profile = json
            )

        return GarminChinaService.GarminChinaLoginResult(
            sessionCookie = sessionCookie,
            csrfToken = resolvedCsrfToken?.takeIf { it.isNotBlank() },
            accountName = accountName ?: "Garmin CN"
        )
    }
    // This is reached only when every endpoint failed, and it reports the last failure.
    error("佳明中国网页登录还没有形成可用会话：${lastFailure}")
}

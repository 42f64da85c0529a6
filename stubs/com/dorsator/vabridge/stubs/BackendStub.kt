// Stands in for the app's own backend (StravaService.BACKEND_BASE_URL, api.sync-backend.example): Strava token
// exchange and refresh (for codes the Strava stand-in's authorize step gave), the Strava connection calls
// (client-state, entitlement, sync-authorize, sync-success) behind a backend session, the home notice, the Android app
// update and the diagnostics log upload. Sync-authorize is a quota gate: "not allowed" unless a test allows the account.
package com.dorsator.vabridge.stubs

import java.time.Instant
import java.util.UUID
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.json.JSONObject

object BackendStub {
    const val HOST = "api.sync-backend.example"

    class Account(val athlete: StravaStub.Athlete) {
        var accessToken = ""
        var expiresAt = 0L
        var session = ""
        val refreshToken = UUID.randomUUID().toString()
        var clientState: JSONObject? = null
        var lifetimeSynced = 0
        var syncAllowed = false
    }

    class Release(val version: String, val downloadUrl: String, val releaseUrl: String?)

    private val accounts = mutableMapOf<Long, Account>()
    private val notices = mutableListOf<JSONObject>()
    private val releases = mutableListOf<Release>()
    /** Diagnostic uploads kept as received: headers (x-vabridge-*, lower case) and the NDJSON body. */
    val diagnosticLogs = mutableListOf<Pair<Map<String, String>, String>>()
    @Volatile var minimumVersion: String? = null

    fun install() = StubServer.route(HOST, ::handle)

    @Synchronized fun account(athleteId: Long): Account? = accounts[athleteId]
    @Synchronized fun publishNotice(notice: JSONObject) { notices += notice }
    /** The latest release replaces the one before it. */
    @Synchronized fun publishRelease(release: Release) { releases.clear(); releases += release }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val body = request.body?.utf8()?.takeIf { it.startsWith("{") }?.let(::JSONObject) ?: JSONObject()
        when (path) {
            "/api/strava/oauth/token/exchange" -> {
                val athlete = StravaStub.redeemCode(body.optString("code"))
                    ?: return error(400, "Authorization code is invalid or already used.")
                return issueTokens(accounts.getOrPut(athlete.id) { Account(athlete) })
            }
            "/api/strava/oauth/token/refresh" -> {
                val account = accounts.values.firstOrNull { it.refreshToken == body.optString("refresh_token") }
                    ?: return error(401, "Refresh token is invalid.")
                StravaStub.revoke(account.accessToken)
                return issueTokens(account)
            }
            "/api/app/home-notice" -> {
                val platform = request.url.queryParameter("platform")
                val notice = notices.lastOrNull { it.optString("platform", platform) == platform }
                return StubServer.json(200, JSONObject().put("data", JSONObject().put("activeNotice", notice ?: JSONObject.NULL)))
            }
            "/api/app/update" -> {
                val latest = releases.maxWithOrNull(compareBy<Release>({ part(it.version, 0) }, { part(it.version, 1) }, { part(it.version, 2) }))
                val data = JSONObject()
                latest?.let { data.put("latest_version", it.version).put("download_url", it.downloadUrl).put("release_url", it.releaseUrl) }
                return StubServer.json(200, JSONObject().put("data", data))
            }
        }
        val account = request.headers["Authorization"]?.removePrefix("Bearer ")
            ?.let { token -> accounts.values.firstOrNull { it.session == token } }
            ?: return error(401, "Connection session is invalid or expired.")
        return when (path) {
            "/api/me/connection/strava/client-state" -> {
                account.clientState = body
                status(account)
            }
            "/api/me/connection/strava/entitlement" -> status(account)
            "/api/me/connection/strava/sync-authorize" -> {
                val allowed = account.syncAllowed && body.optInt("quota_activity_count") > 0
                val data = statusData(account).put(
                    "sync_authorization",
                    JSONObject().put("allowed", allowed)
                        .put("message", if (allowed) "可以同步 ${body.optInt("activity_count")} 条活动。" else "当前账号没有同步额度。"),
                )
                StubServer.json(200, JSONObject().put("data", data))
            }
            "/api/me/connection/strava/sync-success" -> {
                account.lifetimeSynced += body.optInt("successful_activity_count")
                status(account)
            }
            "/api/me/diagnostics/logs" -> {
                val log = request.body?.utf8().orEmpty()
                if (log.isBlank()) return error(400, "Empty diagnostic log.")
                diagnosticLogs += request.headers.filter { it.first.startsWith("x-vabridge-", true) }.associate { it.first.lowercase() to it.second } to log
                val data = JSONObject().put("stored_filename", "android-${account.athlete.id}-${diagnosticLogs.size}.ndjson")
                    .put("diagnostic_id", UUID.randomUUID().toString())
                StubServer.json(201, JSONObject().put("data", data))
            }
            else -> error(404, "Not found.")
        }
    }

    /** New Strava access token (6 h) registered with the Strava stand-in, and a new backend session. */
    private fun issueTokens(account: Account): MockResponse {
        account.expiresAt = Instant.now().epochSecond + 21_600
        account.accessToken = StravaStub.issueAccessToken(account.athlete, account.expiresAt)
        account.session = UUID.randomUUID().toString()
        val athlete = JSONObject().put("id", account.athlete.id)
            .put("firstname", account.athlete.firstname).put("lastname", account.athlete.lastname)
        return StubServer.json(200, JSONObject().put("data", JSONObject()
            .put("access_token", account.accessToken).put("refresh_token", account.refreshToken)
            .put("expires_at", account.expiresAt).put("athlete", athlete)
            .put("session_token", account.session).put("connection_state", "connected")))
    }

    private fun statusData(account: Account) = JSONObject()
        .put("connection_state", "connected")
        .put("athlete_id", account.athlete.id)
        .put("account_display_name", "${account.athlete.firstname} ${account.athlete.lastname}")
        .put("token_expires_at", Instant.ofEpochSecond(account.expiresAt).toString())
        .put("minimum_version_required", minimumVersion ?: JSONObject.NULL)
        .put("lifetime_synced_count", account.lifetimeSynced)

    private fun status(account: Account) = StubServer.json(200, JSONObject().put("data", statusData(account)))

    private fun error(code: Int, message: String) = StubServer.json(code, JSONObject().put("message", message))

    private fun part(version: String, index: Int) = version.split('.').getOrNull(index)?.toIntOrNull() ?: 0
}

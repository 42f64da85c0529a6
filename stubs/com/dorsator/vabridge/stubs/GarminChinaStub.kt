// Stands in for Garmin Connect China (connect.garmin.cn): the /app page that carries the CSRF token, the account
// endpoints, the activity list and the original-file download (a zip holding the FIT). Sessions are opened by
// signIn(), as the web login would open them; a cookie never opened, or expired, is sent to the sign-in host.
package com.dorsator.vabridge.stubs

import java.io.ByteArrayOutputStream
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object GarminChinaStub {
    private class Session(val csrfToken: String, val fullName: String, var expired: Boolean = false)

    /**
     * Sessions end only through expire(); none of them lapses with time, as real web sessions do.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    private val garminTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun install() = StubServer.route("connect.garmin.cn", ::handle)

    /** Opens a session and returns what the login WebView would hold: the cookie header and the page's CSRF token. */
    fun signIn(fullName: String): Pair<String, String> {
        val id = UUID.randomUUID().toString()
        val session = Session(UUID.randomUUID().toString(), fullName)
        sessions[id] = session
        return "SESSION=$id; GARMIN-SSO=1" to session.csrfToken
    }

    fun expire(cookieHeader: String) {
        sessionId(cookieHeader)?.let { sessions[it]?.expired = true }
    }

    private fun sessionId(cookieHeader: String?): String? = cookieHeader.orEmpty().split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("SESSION=") }?.substringAfter('=')

    private fun handle(request: RecordedRequest): MockResponse {
        val session = sessionId(request.headers["Cookie"])?.let { sessions[it] }?.takeUnless { it.expired }
            ?: return MockResponse.Builder().code(302)
                .setHeader("Location", "https://sso.garmin.cn/portal/sso/zh-CN/sign-in?service=https://connect.garmin.cn/app")
                .build()
        val path = request.url.encodedPath
        if (path == "/app") {
            return StubServer.text(200, "<html><head><meta name=\"csrf-token\" content=\"${session.csrfToken}\"></head></html>", "text/html")
        }
        if (request.headers["connect-csrf-token"] != session.csrfToken) {
            return StubServer.json(403, JSONObject().put("message", "Forbidden"))
        }
        return when {
            path == "/gc-api/userprofile-service/userprofile/userProfileBase" ->
                StubServer.json(200, JSONObject().put("displayName", UUID.nameUUIDFromBytes(session.fullName.toByteArray()).toString()).put("fullName", session.fullName))
            path == "/modern/currentuser-service/user/info" ->
                StubServer.json(200, JSONObject().put("fullName", session.fullName))
            path == "/gc-api/activitylist-service/activities/search/activities" -> {
                val start = request.url.queryParameter("start")?.toInt() ?: 0
                val limit = request.url.queryParameter("limit")?.toInt() ?: 20
                val page = SourceActivities.all.drop(start).take(limit).map { activity ->
                    JSONObject()
                        .put("activityId", activity.id)
                        .put("activityName", if (activity.running) "跑步" else "骑行")
                        .put("startTimeLocal", activity.start.atZone(SourceActivities.SHANGHAI).format(garminTime))
                        .put("startTimeGMT", activity.start.atZone(ZoneOffset.UTC).format(garminTime))
                        .put("activityType", JSONObject().put("typeKey", if (activity.running) "running" else "road_biking"))
                        .put("distance", activity.distanceMeters)
                        .put("duration", activity.durationSeconds.toDouble())
                }
                StubServer.json(200, JSONArray(page))
            }
            path.startsWith("/gc-api/download-service/files/activity/") -> {
                val activity = SourceActivities.byId(path.substringAfterLast('/'))
                    ?: return StubServer.json(404, JSONObject().put("message", "Not Found"))
                val zip = ByteArrayOutputStream()
                ZipOutputStream(zip).use {
                    it.putNextEntry(ZipEntry("${activity.id}_ACTIVITY.fit"))
                    it.write(activity.fit)
                    it.closeEntry()
                }
                MockResponse.Builder().code(200).setHeader("Content-Type", "application/x-zip-compressed")
                    .body(Buffer().write(zip.toByteArray())).build()
            }
            else -> StubServer.json(404, JSONObject().put("message", "Not Found"))
        }
    }
}

// Stands in for Magene/Onelap on the web (www.onelap.cn login, otm.onelap.cn ride records): login with the password's
// MD5 and the nonce/timestamp/sign headers, the paged ride list, the ride analysis that names the FIT key and the
// fit_content download. Paths under /api/app/ on both hosts go to OnelapAppStub. One account is stored.
package com.dorsator.vabridge.stubs

import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object OnelapStub {
    const val ACCOUNT = "rider@onelap.example"
    const val PASSWORD = "onelap-pass-1"
    internal val storedPasswordMd5 = SourceActivities.md5(PASSWORD)
    internal val tokens = ConcurrentHashMap.newKeySet<String>()
    private val rideTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun install() {
        StubServer.route("www.onelap.cn", ::handle)
        StubServer.route("otm.onelap.cn", ::handle)
    }

    internal fun reply(code: Int, data: Any?, error: String = "") =
        StubServer.json(200, JSONObject().put("code", code).put("error", error).put("data", data ?: JSONObject.NULL))

    internal fun fileKey(activity: SourceActivities.Activity) = "fit/${activity.id}.fit"

    /** Logs in when account and MD5 match, handing out a token in the login reply's shape. */
    internal fun login(body: JSONObject): MockResponse {
        if (body.optString("account") != ACCOUNT || body.optString("password") != storedPasswordMd5) {
            return reply(40001, null, "账号或密码错误")
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        return reply(200, JSONArray().put(JSONObject().put("token", token).put("userinfo", JSONObject().put("nickname", "迈金骑手"))))
    }

    /** One page of rides, newest first, in the web list's shape. */
    internal fun ridePage(page: Int, limit: Int): MockResponse {
        val rows = SourceActivities.all.drop((page - 1) * limit).take(limit).map { activity ->
            JSONObject()
                .put("id", activity.id.toString())
                .put("name", if (activity.running) "跑步" else "骑行")
                .put("start_riding_time", activity.start.atZone(SourceActivities.SHANGHAI).format(rideTime))
                .put("distance_km", activity.distanceMeters / 1000.0)
                .put("time_seconds", activity.durationSeconds)
                .put("fileKey", fileKey(activity))
        }
        return reply(200, JSONObject().put("list", JSONArray(rows)).put("pagination", JSONObject().put("total", SourceActivities.all.size)))
    }

    internal fun fitFile(activity: SourceActivities.Activity): MockResponse =
        MockResponse.Builder().code(200).setHeader("Content-Type", "application/octet-stream")
            .setHeader("Content-Disposition", "attachment; filename=\"${activity.id}.fit\"")
            .body(Buffer().write(activity.fit)).build()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path.startsWith("/api/app/")) return OnelapAppStub.handle(request)
        if (path == "/api/login") {
            val wellSigned = request.headers["nonce"].orEmpty().matches(Regex("[A-Za-z0-9]{16}")) &&
                request.headers["timestamp"].orEmpty().matches(Regex("\\d{10}")) &&
                request.headers["sign"].orEmpty().matches(Regex("[0-9a-f]{32}"))
            if (!wellSigned) return reply(40003, null, "签名错误")
            return login(JSONObject(request.body?.utf8().orEmpty()))
        }
        if (request.headers["Authorization"] !in tokens) return reply(401, null, "请重新登录")
        return when {
            path == "/api/otm/ride_record/list" -> {
                val body = JSONObject(request.body?.utf8().orEmpty())
                ridePage(body.optInt("page", 1), body.optInt("limit", 20))
            }
            path.startsWith("/api/otm/ride_record/analysis/fit_content/") -> {
                val key = String(Base64.getDecoder().decode(path.substringAfterLast('/')))
                SourceActivities.all.firstOrNull { fileKey(it) == key }?.let(::fitFile)
                    ?: StubServer.text(404, "not found")
            }
            path.startsWith("/api/otm/ride_record/analysis/") -> {
                val activity = SourceActivities.byId(path.substringAfterLast('/')) ?: return reply(404, null, "记录不存在")
                reply(200, JSONObject().put("ridingRecord", JSONObject().put("id", activity.id.toString()).put("fileKey", fileKey(activity))))
            }
            else -> StubServer.text(404, "not found")
        }
    }
}

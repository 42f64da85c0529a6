// Stands in for iGPSPORT (prod.zh.igpsport.com): server time, login, user info, the paged activity list, the
// download-address call and the FIT files it points to. Every signed call must carry X-Access-Key, a recent
// X-Timestamp, a UUID X-Nonce and a Base64 HMAC-SHA256 X-Signature. One account is stored; tokens are made at login.
package com.dorsator.vabridge.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object IgpsportStub {
    const val ACCOUNT = "13800000000"
    const val PASSWORD = "igps-pass-1"
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val dayFormat = DateTimeFormatter.ofPattern("yyyy.MM.dd")

    fun install() = StubServer.route("prod.zh.igpsport.com", ::handle)

    private fun reply(code: Int, message: String, data: Any? = null) =
        StubServer.json(200, JSONObject().put("code", code).put("message", message).put("data", data ?: JSONObject.NULL))

    /**
     * Only the shape of the signature headers is checked here. The HMAC is not recomputed and
     * nonces are not remembered, so any Base64 value that decodes to 32 bytes passes, and so does
     * a reused nonce. A server that verifies HMAC-SHA256 signatures would reject a wrong one.
     */
    private fun signatureProblem(request: RecordedRequest): String? {
        val timestamp = request.headers["X-Timestamp"]?.toLongOrNull()
        return when {
            request.headers["X-Access-Key"].isNullOrBlank() -> "缺少 X-Access-Key"
            timestamp == null || abs(Instant.now().epochSecond - timestamp) > 300 -> "X-Timestamp 无效"
            runCatching { UUID.fromString(request.headers["X-Nonce"]) }.isFailure -> "X-Nonce 无效"
            runCatching { Base64.getDecoder().decode(request.headers["X-Signature"]).size }.getOrNull() != 32 -> "X-Signature 无效"
            else -> null
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path == "/service/edge-core/api/public/timestamp") return reply(0, "ok", Instant.now().epochSecond)
        if (path.startsWith("/files/")) {
            val activity = SourceActivities.byId(path.removePrefix("/files/").removeSuffix(".fit"))
                ?: return StubServer.text(404, "NoSuchKey")
            return MockResponse.Builder().code(200).setHeader("Content-Type", "application/octet-stream")
                .body(Buffer().write(activity.fit)).build()
        }
        signatureProblem(request)?.let { return StubServer.json(401, JSONObject().put("code", 401).put("message", it)) }
        if (path == "/service/auth/account/login") {
            val body = JSONObject(request.body?.utf8().orEmpty())
            if (body.optString("username") != ACCOUNT || body.optString("password") != PASSWORD) {
                return reply(10001, "账号或密码错误")
            }
            val token = UUID.randomUUID().toString()
            tokens += token
            return reply(0, "ok", JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString()))
        }
        if (request.headers["Authorization"]?.removePrefix("Bearer ") !in tokens) {
            return StubServer.json(401, JSONObject().put("code", 401).put("message", "未登录"))
        }
        return when {
            path == "/service/mobile/api/User/UserInfo" -> reply(0, "ok", JSONObject().put("nickName", "迹驰骑手").put("memberId", 880001))
            path == "/service/web-gateway/web-analyze/activity/queryMyActivity" -> {
                val size = request.url.queryParameter("pageSize")?.toInt() ?: 20
                val pageNo = request.url.queryParameter("pageNo")?.toInt() ?: 1
                val begin = LocalDate.parse(request.url.queryParameter("beginTime"))
                val end = LocalDate.parse(request.url.queryParameter("endTime"))
                val matching = SourceActivities.all.filter {
                    it.start.atZone(SourceActivities.SHANGHAI).toLocalDate() in begin..end
                }
                val rows = matching.drop((pageNo - 1) * size).take(size).map { activity ->
                    JSONObject()
                        .put("rideId", activity.id)
                        .put("title", if (activity.running) "跑步" else "骑行")
                        .put("startTime", activity.start.atZone(SourceActivities.SHANGHAI).format(dayFormat))
                        .put("exerciseType", if (activity.running) 1 else 0)
                        .put("rideDistance", activity.distanceMeters)
                        .put("recordTime", activity.durationSeconds)
                }
                reply(0, "ok", JSONObject().put("totalPage", (matching.size + size - 1) / size).put("rows", JSONArray(rows)))
            }
            path.startsWith("/service/web-gateway/web-analyze/activity/getDownloadUrl/") -> {
                val activity = SourceActivities.byId(path.substringAfterLast('/'))
                    ?: return reply(404, "活动不存在")
                reply(0, "ok", "https://prod.zh.igpsport.com/files/${activity.id}.fit")
            }
            else -> StubServer.json(404, JSONObject().put("code", 404).put("message", "Not Found"))
        }
    }
}

// Stands in for COROS Training Hub China (teamcnapi.coros.com): login (p1 must be the bcrypt, under salt p2, of the
// stored password's MD5), account query, the paged activity list, the download-address call and the FIT files it
// points to. One account is stored; tokens are made at login.
package com.dorsator.vabridge.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.mindrot.jbcrypt.BCrypt

object CorosStub {
    const val ACCOUNT = "runner@coros.example"
    const val PASSWORD = "coros-pass-1"
    private const val USER_ID = "4211000001"
    private val storedPasswordMd5 = SourceActivities.md5(PASSWORD)
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    fun install() = StubServer.route("teamcnapi.coros.com", ::handle)

    private fun ok(data: Any) = StubServer.json(200, JSONObject().put("result", "0000").put("message", "OK").put("data", data))
    private fun fail(code: String, message: String) = StubServer.json(200, JSONObject().put("result", code).put("message", message))

    /** COROS numbers sports by hundreds: 100s running, 200s riding. */
    private fun sportType(activity: SourceActivities.Activity) = if (activity.running) 100 else 200

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path == "/account/login") {
            val body = JSONObject(request.body?.utf8().orEmpty())
            val p1 = body.optString("p1")
            val p2 = body.optString("p2")
            val matches = body.optString("account") == ACCOUNT && p2.isNotBlank() &&
                runCatching { BCrypt.hashpw(storedPasswordMd5, p2) == p1 }.getOrDefault(false)
            if (!matches) return fail("1030", "账号或密码错误")
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens += token
            return ok(JSONObject().put("accessToken", token).put("userId", USER_ID))
        }
        if (path.startsWith("/fit/")) {
            val activity = SourceActivities.byId(path.removePrefix("/fit/").removeSuffix(".fit"))
                ?: return StubServer.text(404, "NoSuchKey")
            return MockResponse.Builder().code(200).setHeader("Content-Type", "application/octet-stream")
                .body(Buffer().write(activity.fit)).build()
        }
        if (request.headers["accesstoken"] !in tokens) return fail("1019", "登录已失效，请重新登录")
        return when (path) {
            "/account/query" -> ok(JSONObject().put("userId", USER_ID).put("nickname", "Coros Runner"))
            "/activity/query" -> {
                val size = request.url.queryParameter("size")?.toInt() ?: 20
                val page = request.url.queryParameter("pageNumber")?.toInt() ?: 1
                val rows = SourceActivities.all.drop((page - 1) * size).take(size).map { activity ->
                    val start = activity.start.epochSecond
                    JSONObject()
                        .put("labelId", activity.id.toString())
                        .put("name", if (activity.running) "跑步" else "骑行")
                        .put("sportType", sportType(activity))
                        .put("startTime", start)
                        .put("endTime", start + activity.durationSeconds)
                        .put("totalTime", activity.durationSeconds)
                        .put("distance", activity.distanceMeters)
                }
                ok(JSONObject().put("count", SourceActivities.all.size).put("pageNumber", page).put("dataList", JSONArray(rows)))
            }
            "/activity/detail/download" -> {
                val activity = SourceActivities.byId(request.url.queryParameter("labelId").orEmpty())
                when {
                    activity == null -> fail("2001", "活动不存在")
                    request.url.queryParameter("sportType") != sportType(activity).toString() -> fail("2002", "运动类型不匹配")
                    else -> ok(JSONObject().put("fileUrl", "https://teamcnapi.coros.com/fit/${activity.id}.fit"))
                }
            }
            else -> StubServer.json(404, JSONObject().put("message", "Not Found"))
        }
    }
}

// Stands in for the Magene/Onelap app route (OnelapAppDownload): /api/app/login on www.onelap.cn (account and the
// password's MD5, unsigned), and on otm.onelap.cn the ride list and the FIT download by ride id. It shares the
// stored account and tokens with OnelapStub. While `up` is false the route answers 503, as when the app API is down.
package com.dorsator.vabridge.stubs

import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.json.JSONObject

object OnelapAppStub {
    @Volatile
    var up = true

    internal fun handle(request: RecordedRequest): MockResponse {
        if (!up) return StubServer.text(503, "Service Unavailable")
        val path = request.url.encodedPath
        if (path == "/api/app/login") return OnelapStub.login(JSONObject(request.body?.utf8().orEmpty()))
        if (request.headers["Authorization"] !in OnelapStub.tokens) return OnelapStub.reply(401, null, "请重新登录")
        return when {
            path == "/api/app/ride_record/list" ->
                OnelapStub.ridePage(request.url.queryParameter("page")?.toInt() ?: 1, request.url.queryParameter("limit")?.toInt() ?: 20)
            path.startsWith("/api/app/ride_record/fit/") ->
                SourceActivities.byId(path.substringAfterLast('/'))?.let(OnelapStub::fitFile) ?: StubServer.text(404, "not found")
            else -> StubServer.text(404, "not found")
        }
    }
}

// Stands in for Strava (www.strava.com): the mobile OAuth authorize page (approves at once for the signed-in athlete
// and redirects with a code and the app's state), and the API v3 calls the app makes: uploads (multipart, processed
// from the uploaded FIT file, duplicates refused), upload status, activity update and the athlete's activities.
// Access tokens are issued by the backend stand-in (BackendStub) through issueAccessToken.
package com.dorsator.vabridge.stubs

import com.garmin.fit.Decode
import com.garmin.fit.MesgListener
import com.garmin.fit.MesgNum
import com.garmin.fit.SessionMesg
import java.io.ByteArrayInputStream
import java.time.Instant
import java.util.UUID
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StravaStub {
    const val HOST = "www.strava.com"

    data class Athlete(val id: Long, val firstname: String, val lastname: String)
    data class Activity(
        val id: Long, val athleteId: Long, var name: String, var sportType: String,
        val startEpochSeconds: Long, val distanceMeters: Double, val elapsedSeconds: Long, val externalId: String?,
    )
    private class Upload(val id: Long, val athleteId: Long, val externalId: String?, var error: String? = null, var activityId: Long? = null)

    /** The athlete signed in to Strava in the browser; tests may sign in another one. */
    @Volatile var signedIn = Athlete(1001, "Li", "Lei")
    private val codes = mutableMapOf<String, Athlete>()
    private val tokens = mutableMapOf<String, Pair<Athlete, Long>>()
    private val uploads = mutableMapOf<Long, Upload>()
    val activities = mutableListOf<Activity>()
    /** Every uploaded file as received, for tests that look at what the app sent. */
    val uploadedFiles = mutableListOf<ByteArray>()
    private var nextId = 5000L

    fun install() = StubServer.route(HOST, ::handle)

    /** The backend redeems a code the authorize step gave; each code works once. */
    @Synchronized fun redeemCode(code: String): Athlete? = codes.remove(code)

    @Synchronized fun issueAccessToken(athlete: Athlete, expiresAt: Long): String =
        UUID.randomUUID().toString().also { tokens[it] = athlete to expiresAt }

    /** Revokes a token before its expiry (as Strava does on deauthorization); its next use answers 401. */
    @Synchronized fun revoke(accessToken: String) { tokens.remove(accessToken) }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path == "/oauth/mobile/authorize") return authorize(request)
        // A missing, unknown, revoked or expired token gets only a message in this stub, while
        // Strava's 401 body also carries an errors list that names the access token.
        val athlete = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }
            ?.takeIf { it.second > Instant.now().epochSecond }?.first
            ?: return StubServer.json(401, JSONObject().put("message", "Authorization Error"))
        val segments = path.trim('/').split('/')
        return when {
            request.method == "POST" && path == "/api/v3/uploads" -> upload(request, athlete)
            request.method == "GET" && segments.size == 4 && segments[2] == "uploads" ->
                uploads[segments[3].toLongOrNull()]?.takeIf { it.athleteId == athlete.id }?.let { StubServer.json(200, process(it)) }
                    ?: notFound()
            // Only name and sport_type are applied here; Strava's activity update also takes
            // fields such as description, commute, trainer and gear_id, which this stub ignores.
            request.method == "PUT" && segments.size == 4 && segments[2] == "activities" -> {
                val activity = activities.firstOrNull { it.id == segments[3].toLongOrNull() && it.athleteId == athlete.id }
                    ?: return notFound()
                val body = JSONObject(request.body?.utf8() ?: "{}")
                body.optString("sport_type").takeIf { it.isNotBlank() }?.let { activity.sportType = it }
                body.optString("name").takeIf { it.isNotBlank() }?.let { activity.name = it }
                StubServer.json(200, json(activity))
            }
            request.method == "GET" && path == "/api/v3/athlete/activities" -> {
                val after = request.url.queryParameter("after")?.toLong() ?: 0L
                val before = request.url.queryParameter("before")?.toLong() ?: Long.MAX_VALUE
                val page = request.url.queryParameter("page")?.toInt() ?: 1
                val perPage = request.url.queryParameter("per_page")?.toInt() ?: 30
                val list = activities.filter { it.athleteId == athlete.id && it.startEpochSeconds in (after + 1) until before }
                    .sortedByDescending { it.startEpochSeconds }.drop((page - 1) * perPage).take(perPage)
                StubServer.json(200, JSONArray(list.map(::json)))
            }
            else -> notFound()
        }
    }

    /**
     * Unlike Strava, this stub checks neither client_id nor approval_prompt, so any client is
     * redirected with a code.
     */
    private fun authorize(request: RecordedRequest): MockResponse {
        val redirect = request.url.queryParameter("redirect_uri")
        if (request.url.queryParameter("response_type") != "code" || redirect.isNullOrBlank()) {
            return StubServer.json(400, JSONObject().put("message", "Bad Request").put("field", "redirect_uri"))
        }
        val code = UUID.randomUUID().toString().replace("-", "")
        codes[code] = signedIn
        val query = listOfNotNull(
            request.url.queryParameter("state")?.let { "state=" + java.net.URLEncoder.encode(it, "UTF-8") },
            "code=$code",
            request.url.queryParameter("scope")?.let { "scope=" + java.net.URLEncoder.encode(it, "UTF-8") },
        ).joinToString("&")
        return MockResponse.Builder().code(302).setHeader("Location", "$redirect?$query").build()
    }

    private fun upload(request: RecordedRequest, athlete: Athlete): MockResponse {
        val boundary = request.headers["Content-Type"]?.toMediaType()?.parameter("boundary")
            ?: return StubServer.json(400, JSONObject().put("message", "Bad Request"))
        val fields = mutableMapOf<String, ByteArray>()
        MultipartReader(Buffer().write(request.body!!), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                fields[name] = part.body.readByteArray()
            }
        }
        val file = fields["file"] ?: return StubServer.json(400, JSONObject().put("message", "file is required"))
        uploadedFiles += file
        val dataType = fields["data_type"]?.toString(Charsets.UTF_8)
        val upload = Upload(nextId++, athlete.id, fields["external_id"]?.toString(Charsets.UTF_8))
        uploads[upload.id] = upload
        // Only "fit" is accepted here, while Strava also takes fit.gz, tcx, tcx.gz, gpx and
        // gpx.gz.
        if (dataType != "fit") {
            upload.error = "Unrecognized file type '$dataType'."
        } else {
            readFit(file, upload, athlete, fields["name"]?.toString(Charsets.UTF_8))
        }
        return StubServer.json(201, status(upload, processed = false))
    }

    /** Reads the session of the FIT; the activity is made now and shown when the status is next asked. */
    private fun readFit(bytes: ByteArray, upload: Upload, athlete: Athlete, name: String?) {
        var session: SessionMesg? = null
        val read = runCatching {
            Decode().read(ByteArrayInputStream(bytes), MesgListener { if (it.num == MesgNum.SESSION) session = SessionMesg(it) })
        }.getOrDefault(false)
        val found = session
        if (!read || found?.startTime == null) {
            upload.error = "Improperly formatted data."
            return
        }
        val start = found.startTime.date.toInstant().epochSecond
        val same = activities.firstOrNull { it.athleteId == athlete.id && (it.startEpochSeconds == start || (upload.externalId != null && it.externalId == upload.externalId)) }
        if (same != null) {
            upload.error = "${upload.externalId} duplicate of <a href='/activities/${same.id}' target='_blank'>activity ${same.id}</a>"
            return
        }
        val sport = found.sport?.name.orEmpty()
        val activity = Activity(
            nextId++, athlete.id, name ?: "Activity", if (sport == "RUNNING") "Run" else if (sport == "CYCLING") "Ride" else "Workout",
            start, found.totalDistance?.toDouble() ?: 0.0, found.totalElapsedTime?.toLong() ?: 0L, upload.externalId,
        )
        activities += activity
        upload.activityId = activity.id
    }

    /**
     * Processing finishes inside upload, so the first status poll already answers ready or error.
     * On Strava, polls can keep answering "still being processed" for a while.
     */
    private fun process(upload: Upload) = status(upload, processed = true)

    private fun status(upload: Upload, processed: Boolean) = JSONObject()
        .put("id", upload.id).put("id_str", upload.id.toString()).put("external_id", upload.externalId)
        .put("error", if (processed) upload.error ?: JSONObject.NULL else JSONObject.NULL)
        .put("status", when {
            !processed -> "Your activity is still being processed."
            upload.error != null -> "There was an error processing your activity."
            else -> "Your activity is ready."
        })
        .put("activity_id", if (processed) upload.activityId ?: JSONObject.NULL else JSONObject.NULL)

    /**
     * moving_time copies elapsed_time in this stub, while on Strava it leaves out stopped time and
     * is often shorter.
     */
    private fun json(activity: Activity) = JSONObject()
        .put("id", activity.id).put("name", activity.name).put("type", activity.sportType).put("sport_type", activity.sportType)
        .put("start_date", Instant.ofEpochSecond(activity.startEpochSeconds).toString())
        .put("distance", activity.distanceMeters).put("elapsed_time", activity.elapsedSeconds).put("moving_time", activity.elapsedSeconds)

    private fun notFound() = StubServer.json(404, JSONObject().put("message", "Record Not Found"))
}

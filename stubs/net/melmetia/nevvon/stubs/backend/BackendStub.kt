/*
 * BackendStub: a small in-memory STAND-IN for the course player's REST backend, for tests and local
 * runs. It is not the real service. Its state (users, tokens, lesson progress, likes, favorites,
 * statements, messages, notifications, contact and log entries) lives in memory, is seeded from
 * seed.json and is lost on stop(). Every answer is computed from that state and the request.
 * It serves the paths the app calls (see route()); point WSLauncher.URL at `url`.
 * Run alone: main(arrayOf("8089")).
 */
package net.melmetia.nevvon.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val DEFAULT_SEED = "stubs/net/melmetia/nevvon/stubs/backend/seed.json"

/**
 * @param port 0 picks a free port.
 * @param seedPath JSON seed file; defaults to system property `nevvon.stub.seed`, else [DEFAULT_SEED]
 *   relative to the working directory (the project root), else a class path resource "seed.json".
 * @param tokenTtlSeconds lifetime of an access token; an expired token fails /check-access-token and
 *   /app/..., but /refresh-access-token still swaps it for a new one. Settable (tests: a negative value
 *   issues tokens that are already expired).
 */
class BackendStub(
    private val port: Int = 0,
    seedPath: String = System.getProperty("nevvon.stub.seed", DEFAULT_SEED),
    @Volatile var tokenTtlSeconds: Long = 24 * 3600,
) {
    private class Fail(val code: Int, msg: String) : RuntimeException(msg)
    private class Reply(val code: Int, val type: String, val body: ByteArray)
    private class Tok(val uid: Int, val expires: Long)

    private val seed = JSONObject(readSeed(seedPath))
    private val orgs = objs(seed.optJSONArray("organizations"))
    private val languages = objs(seed.optJSONArray("languages"))
    private val faqs = objs(seed.optJSONArray("faqs"))
    private val terms = seed.optString("terms", "")
    private val users = LinkedHashMap<Int, JSONObject>()
    private val courses = objs(seed.optJSONArray("courses"))
    private val lessonIndex = HashMap<Int, Pair<JSONObject, JSONObject>>() // lesson id -> (course, lesson)
    private val conversations = objs(seed.optJSONArray("conversations"))
    private val notifications = objs(seed.optJSONArray("notifications"))
    private val tokens = HashMap<String, Tok>()
    private val completed = HashMap<Pair<Int, Int>, Long>() // (user, lesson) -> completion time
    private val likes = HashMap<Pair<Int, Int>, Int>()
    private val favorites = HashSet<Pair<Int, Int>>()
    private val statements = LinkedHashMap<String, JSONObject>()
    private val contacts = ArrayList<JSONObject>()
    private val logs = ArrayList<JSONObject>()
    private var nextMessageId = 1
    private val random = SecureRandom()
    private var server: HttpServer? = null

    init {
        objs(seed.optJSONArray("users")).forEach { users[it.getInt("id")] = it }
        for (c in courses) for (m in objs(c.optJSONArray("modules"))) for (l in objs(m.optJSONArray("lessons")))
            lessonIndex[l.getInt("id")] = c to l
        val now = System.currentTimeMillis()
        for (s in objs(seed.optJSONArray("lesson_state"))) {
            val key = s.getInt("user_id") to s.getInt("lesson_id")
            if (s.optBoolean("completed")) completed[key] = now
            if (s.optBoolean("favorite")) favorites += key
            if (s.optInt("like") != 0) likes[key] = s.optInt("like")
        }
        for (c in conversations) for (m in objs(c.optJSONArray("messages"))) {
            m.put("id", nextMessageId++)
            if (m.optBoolean("read")) m.put("read_at", m.optString("sent_at"))
            m.remove("read")
        }
    }

    /** Base address with no trailing slash: WSLauncher appends paths that start with "/". */
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: port}"

    fun start(): BackendStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val query = form(ex.requestURI.rawQuery)
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        /** JSON object body (what WSLauncher sends), or form-encoded fields, or empty. */
        val body: JSONObject by lazy {
            when {
                text.isEmpty() -> JSONObject()
                text.startsWith("{") -> try { JSONObject(text) } catch (e: Exception) { fail(400, "Malformed JSON body") }
                else -> JSONObject().also { o -> form(text).forEach { (k, v) -> o.put(k, v) } }
            }
        }
        val token: String? = ex.requestHeaders.getFirst("X-Authorization")?.trim()?.removePrefix("Bearer ")?.trim()

        /** True for this method and these path segments ("*" matches any one segment). */
        fun at(m: String, vararg parts: String) =
            method == m && path.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
    }

    private fun handle(ex: HttpExchange) {
        val r = try {
            synchronized(this) { route(Req(ex)) }
        } catch (f: Fail) {
            json(f.code, JSONObject().put("error", true).put("message", f.message))
        } catch (e: Exception) {
            json(500, JSONObject().put("error", true).put("message", e.toString()))
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun route(q: Req): Reply {
        val p = q.path
        return when {
            q.at("POST", "register") -> register(q)
            q.at("POST", "login") -> login(q)
            q.at("POST", "check-access-token") -> checkToken(q)
            q.at("POST", "refresh-access-token") -> refreshToken(q)
            q.at("POST", "logout") -> logout(q)
            q.at("POST", "reset-password") -> resetPassword(q)
            q.at("POST", "device-token") -> deviceToken(q, user(q))
            q.at("GET", "app", "general", "terms") -> ok(terms) // public: the login screen asks before login
            q.at("GET", "images", "*") && p[1].endsWith(".png") -> Reply(200, "image/png", png(p[1]))
            q.at("GET", "tincan", "*", "story_html5.html") -> lessonPage(lessonOf(p[1]).second)
            q.at("PUT", "tincan", "*", "*", "statements") -> statement(q, user(q), p[1], p[2])
            p.firstOrNull() == "app" -> app(q, user(q), p)
            else -> fail(404, "Not found")
        }
    }

    private fun app(q: Req, u: JSONObject, p: List<String>): Reply {
        return when {
            q.at("GET", "app", "me") -> ok(profile(u))
            q.at("POST", "app", "me") -> updateProfile(q, u)
            q.at("GET", "app", "me", "languages") -> ok(JSONArray(languages))
            q.at("GET", "app", "me", "notification") ->
                ok(notifications.firstOrNull { it.optInt("user_id") == uid(u) }?.let { notificationJson(it) } ?: JSONObject.NULL)
            q.at("POST", "app", "me", "notification", "*", "ack") -> ackNotification(u, p[3])
            q.at("POST", "app", "me", "validate-ssn") -> validateSsn(q, u)
            q.at("GET", "app", "me", "organizations") ->
                ok(JSONArray(orgs.filter { it.getInt("id") in orgIds(u) }))
            q.at("GET", "app", "me", "conversations") ->
                ok(JSONArray(conversations.filter { it.optInt("user_id") == uid(u) }.map { conversationJson(it, q.base) }))
            q.at("POST", "app", "me", "conversations", "*", "mark-as-read") -> markAsRead(q, u, p[3])
            q.at("POST", "app", "me", "conversations", "*", "messages") -> sendMessage(q, u, p[3])
            q.at("GET", "app", "courses") -> listCourses(q, u)
            q.at("GET", "app", "courses", "*") -> ok(courseJson(course(q, u, p[2]), u, q.base, q.query["full"] == "true"))
            q.at("GET", "app", "courses", "*", "certificate") -> certificate(q, u, p[2])
            q.at("POST", "app", "lessons", "*", "like") -> like(q, u, p[2])
            q.at("POST", "app", "lessons", "*", "favorite") -> favorite(q, u, p[2])
            q.at("GET", "app", "lessons", "*", "download") -> download(u, p[2])
            q.at("GET", "app", "general", "faqs") -> ok(JSONArray(faqs))
            q.at("POST", "app", "general", "contact") -> contact(q, u)
            q.at("POST", "app", "general", "log") -> log(q, u)
            else -> fail(404, "Not found")
        }
    }

    // ---------------------------------------------------------------- accounts

    private fun register(q: Req): Reply {
        val b = q.body
        val email = b.str("email")?.trim() ?: ""
        val password = b.str("password") ?: ""
        if (!email.contains('@') || password.isEmpty()) fail(422, "email and password are required")
        userByEmail(email)?.let { u -> // the app signs in with Google/Facebook through /register every time:
            if (listOf("google_id", "fb_id").any { k -> b.str(k)?.takeIf { it.isNotEmpty() }?.equals(u.str(k)) == true })
                return ok(session(u), wrap = false) // the same social account again gets a session
            fail(401, "The user already exists")
        }
        val id = (users.keys.maxOrNull() ?: 0) + 1
        val u = JSONObject().put("id", id).put("email", email).put("password", password)
            .put("first_name", b.str("first_name")).put("last_name", b.str("last_name"))
            .put("dob", b.str("dob")?.takeIf { DOB.matches(it) }).put("numeral", 0).put("language", "EN")
            .put("google_id", b.str("google_id")?.takeIf { it.isNotEmpty() })
            .put("fb_id", b.str("fb_id")?.takeIf { it.isNotEmpty() })
            .put("organizations", JSONArray(orgs.map { it.getInt("id") })) // new users join every organization
        users[id] = u
        return ok(session(u), wrap = false)
    }

    private fun login(q: Req): Reply {
        val u = userByEmail(q.body.str("email")?.trim() ?: "")
        if (u == null || u.str("password") != q.body.str("password")) fail(401, "Invalid email or password")
        return ok(session(u), wrap = false)
    }

    private fun checkToken(q: Req): Reply {
        val u = user(q)
        return ok(JSONObject().put("valid", true).put("expires_at", tokens[q.token!!]!!.expires / 1000)
            .put("user", JSONObject().put("id", uid(u))), wrap = false)
    }

    /** Swaps a known token (valid or expired) for a new one; the old one stops working. */
    private fun refreshToken(q: Req): Reply {
        val old = tokens.remove(q.token ?: "") ?: fail(401, "Unknown token")
        return ok(session(users[old.uid]!!), wrap = false)
    }

    private fun logout(q: Req): Reply {
        tokens.remove(q.token ?: "") ?: fail(401, "Unknown token")
        return ok(JSONObject().put("message", "Logged out"), wrap = false)
    }

    private fun resetPassword(q: Req): Reply {
        userByEmail(q.body.str("email")?.trim() ?: "") ?: fail(404, "No account with that email")
        // No mail is sent and no state changes: the stub only checks that an account has this
        // email, although the reply says a reset link was emailed.
        return ok(JSONObject().put("message", "We have emailed your password reset link"), wrap = false)
    }

    private fun deviceToken(q: Req, u: JSONObject): Reply {
        val t = q.body.str("device_token")?.takeIf { it.isNotBlank() } ?: fail(422, "device_token is required")
        // The device token and os are only stored on the in-memory user; the stub sends no push
        // notifications to them.
        u.put("device_token", t).put("device_os", q.body.opt("os"))
        return ok(JSONObject().put("message", "Device token stored"), wrap = false)
    }

    private fun session(u: JSONObject): JSONObject {
        val t = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = Tok(uid(u), System.currentTimeMillis() + tokenTtlSeconds * 1000)
        return JSONObject().put("access_token", t).put("token_type", "bearer").put("expires_in", tokenTtlSeconds)
            .put("user", JSONObject().put("id", uid(u)).put("email", u.str("email"))
                .put("first_name", u.str("first_name") ?: JSONObject.NULL).put("last_name", u.str("last_name") ?: JSONObject.NULL))
    }

    private fun user(q: Req): JSONObject {
        val t = tokens[q.token ?: fail(401, "Missing X-Authorization token")] ?: fail(401, "Invalid token")
        if (t.expires < System.currentTimeMillis()) fail(401, "Token expired")
        return users[t.uid] ?: fail(401, "Invalid token")
    }

    private fun userByEmail(email: String) = users.values.firstOrNull { it.str("email").equals(email, ignoreCase = true) }

    // ---------------------------------------------------------------- profile

    private val profileFields = listOf("email", "first_name", "last_name", "ssn", "phone", "country_code", "dob",
        "street", "city", "state", "country", "zip", "numeral")

    private fun profile(u: JSONObject): JSONObject {
        val o = JSONObject().put("id", uid(u))
        for (f in profileFields + "image") o.put(f, u.opt(f) ?: JSONObject.NULL)
        return o.put("language", language(u.str("language")) ?: JSONObject.NULL)
    }

    /** Updates only the fields present; "image" may be a data URI and is kept as bare base64. */
    private fun updateProfile(q: Req, u: JSONObject): Reply {
        val b = q.body
        b.str("email")?.trim()?.let { e ->
            if (!e.contains('@')) fail(422, "Invalid email")
            val other = userByEmail(e)
            if (other != null && other !== u) fail(422, "The email has already been taken")
        }
        b.str("dob")?.let { if (it.isNotEmpty() && !DOB.matches(it)) fail(422, "dob must be yyyy-MM-dd") }
        val lang = b.str("language")?.let { code -> language(code) ?: fail(422, "Unknown language $code") }
        val pw = b.str("password")
        if (!pw.isNullOrEmpty() && pw != b.str("password_confirmation")) fail(422, "Password confirmation does not match")
        for (f in profileFields) if (b.has(f)) u.put(f, (b.opt(f) as? Number) ?: b.str(f)?.trim()?.takeIf { it.isNotEmpty() && it != "null" })
        if (b.has("image")) u.put("image", b.str("image")?.takeIf { it.isNotBlank() && it != "null" }?.substringAfter("base64,"))
        if (lang != null) u.put("language", lang.getString("code"))
        if (!pw.isNullOrEmpty()) u.put("password", pw)
        return ok(profile(u))
    }

    private fun language(code: String?) = languages.firstOrNull { it.str("code").equals(code, ignoreCase = true) }

    private fun notificationJson(n: JSONObject) = JSONObject().put("notification_id", n.getInt("id").toString())
        .put("title", n.str("title")).put("message", n.str("message"))
        .put("update_profile_required", n.optInt("update_profile_required")).put("button_message", n.str("button_message"))

    private fun ackNotification(u: JSONObject, id: String): Reply {
        val n = notifications.firstOrNull { it.optInt("user_id") == uid(u) && it.getInt("id").toString() == id }
            ?: fail(404, "No such notification")
        notifications.remove(n)
        return ok(JSONObject().put("message", "Notification has been acknowledged"), wrap = false)
    }

    /**
     * The digits of "value" (or of country_code + value) must equal the digits of the user's ssn,
     * phone or country_code + phone. A user with neither on record gets the value stored: as ssn for
     * type "ssn", otherwise as phone with its country_code.
     */
    private fun validateSsn(q: Req, u: JSONObject): Reply {
        fun digits(s: String?) = s?.filter { it.isDigit() } ?: ""
        val v = digits(q.body.str("value"))
        val cc = digits(q.body.str("country_code"))
        if (v.isEmpty()) return ok(JSONObject().put("error", true).put("message", "Please enter your number"), wrap = false)
        val known = listOf(digits(u.str("ssn")), digits(u.str("phone")), digits(u.str("country_code")) + digits(u.str("phone")))
            .filter { it.isNotEmpty() }
        if (known.isEmpty()) {
            if (q.body.str("type") == "ssn") u.put("ssn", v)
            else u.put("phone", v).put("country_code", q.body.str("country_code")?.takeIf { it.isNotBlank() })
            return ok(JSONObject().put("error", false).put("message", "Number registered"), wrap = false)
        }
        val match = v in known || (cc + v) in known
        return ok(JSONObject().put("error", !match)
            .put("message", if (match) "Number verified" else "This number does not match our records"), wrap = false)
    }

    // ---------------------------------------------------------------- courses and lessons

    private fun uid(u: JSONObject) = u.getInt("id")
    private fun orgIds(u: JSONObject) = u.optJSONArray("organizations")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
    private fun canSee(u: JSONObject, c: JSONObject) = c.getInt("organization_id") in orgIds(u)

    private fun listCourses(q: Req, u: JSONObject): Reply {
        val org = q.query["organization_id"]?.let { it.toIntOrNull() ?: fail(422, "organization_id must be a number") }
        if (org != null && org !in orgIds(u)) fail(403, "Not a member of organization $org")
        val list = courses.filter { canSee(u, it) && (org == null || it.getInt("organization_id") == org) }
        return ok(JSONArray(list.map { courseJson(it, u, q.base, q.query["full"] == "true") }))
    }

    private fun course(q: Req, u: JSONObject, id: String): JSONObject {
        val c = courses.firstOrNull { it.getInt("id").toString() == id && canSee(u, it) } ?: fail(404, "Course not found")
        q.query["organization_id"]?.let { if (it != c.getInt("organization_id").toString()) fail(404, "Course not found in organization $it") }
        return c
    }

    private fun lessonsOf(c: JSONObject) = objs(c.optJSONArray("modules")).flatMap { objs(it.optJSONArray("lessons")) }
    private fun hasTincan(l: JSONObject) = l.optBoolean("has_tincan", true)

    /** Approved (time of the last completion) once every lesson with TinCan content is completed. */
    private fun approvedAt(c: JSONObject, u: JSONObject): Long? {
        val counted = lessonsOf(c).filter { hasTincan(it) }.map { completed[uid(u) to it.getInt("id")] }
        return if (counted.isNotEmpty() && counted.all { it != null }) counted.maxOf { it!! } else null
    }

    private fun percent(lessons: List<JSONObject>, u: JSONObject): Int {
        val counted = lessons.filter { hasTincan(it) }
        return if (counted.isEmpty()) 0 else 100 * counted.count { (uid(u) to it.getInt("id")) in completed } / counted.size
    }

    private fun courseJson(c: JSONObject, u: JSONObject, base: String, full: Boolean): JSONObject {
        val id = c.getInt("id")
        val approved = approvedAt(c, u)
        val o = JSONObject().put("id", id).put("name", c.str("name")).put("description", c.str("description") ?: "")
            .put("organization_id", c.getInt("organization_id")).put("image", "$base/images/course-$id.png")
            .put("comp_percent", percent(lessonsOf(c), u))
            .put("approved_at", approved?.let { dateJson(it) } ?: JSONObject.NULL)
            .put("can_download_certificate_", if (approved != null) 1 else 0)
            .put("due_date", c.str("due_date")?.let { JSONObject().put("date", it).put("timezone_type", 3).put("timezone", "UTC") } ?: JSONObject.NULL)
        if (full) o.put("modules", JSONArray(objs(c.optJSONArray("modules")).map { m ->
            val lessons = objs(m.optJSONArray("lessons"))
            JSONObject().put("id", m.getInt("id")).put("name", m.str("name")).put("description", m.str("description") ?: "")
                .put("image", "$base/images/module-${m.getInt("id")}.png").put("comp_percent", percent(lessons, u))
                .put("lessons", JSONArray(lessons.map { lessonJson(it, u, base) }))
        }))
        return o
    }

    private fun lessonJson(l: JSONObject, u: JSONObject, base: String): JSONObject {
        val id = l.getInt("id")
        val key = uid(u) to id
        val tincan = hasTincan(l)
        return JSONObject().put("id", id).put("name", l.str("name")).put("description", l.str("description") ?: "")
            .put("duration_int", l.optInt("duration_int")).put("image", "$base/images/lesson-$id.png")
            .put("has_tincan", tincan)
            .put("tincan_url", if (tincan) "$base/tincan/$id/story_html5.html?lesson=$id&user=${uid(u)}" else "")
            .put("tincan_endpoint", if (tincan) "$base/tincan/$id/${uid(u)}/statements?statementId=" else "")
            .put("favorite", key in favorites).put("like", likes[key] ?: 0)
            .put("progress", JSONObject().put("completed", if (key in completed) 1 else 0)
                .put("completed_at", completed[key]?.let { dateJson(it) } ?: JSONObject.NULL))
    }

    private fun lessonOf(id: String) = id.toIntOrNull()?.let { lessonIndex[it] } ?: fail(404, "Lesson not found")

    private fun visibleLesson(u: JSONObject, id: String): JSONObject {
        val (c, l) = lessonOf(id)
        if (!canSee(u, c)) fail(404, "Lesson not found")
        return l
    }

    /** Stores the user's like state: 0 none, 1 like, 2 dislike (the app's values). */
    private fun like(q: Req, u: JSONObject, id: String): Reply {
        val l = visibleLesson(u, id)
        val v = (q.body.opt("value")?.toString()?.toIntOrNull())?.takeIf { it in 0..2 } ?: fail(422, "value must be 0, 1 or 2")
        val key = uid(u) to l.getInt("id")
        if (v == 0) likes.remove(key) else likes[key] = v
        return ok(JSONObject().put("lesson_id", key.second).put("like", v))
    }

    private fun favorite(q: Req, u: JSONObject, id: String): Reply {
        val l = visibleLesson(u, id)
        val v = when (q.body.opt("value")?.toString()?.lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> fail(422, "value must be true or false")
        }
        val key = uid(u) to l.getInt("id")
        if (v) favorites += key else favorites -= key
        return ok(JSONObject().put("lesson_id", key.second).put("favorite", v))
    }

    /** PUT {lesson's tincan_endpoint}{statement id}; a completed/passed verb marks the lesson done. */
    private fun statement(q: Req, u: JSONObject, lessonId: String, userId: String): Reply {
        if (userId != uid(u).toString()) fail(403, "Endpoint belongs to another user")
        val l = visibleLesson(u, lessonId)
        val sid = q.query["statementId"]?.takeIf { it.isNotBlank() } ?: fail(400, "statementId is required")
        val b = q.body
        if (b.str("id") != null && b.str("id") != sid) fail(400, "Statement id does not match statementId")
        statements[sid] = b.put("stored", dateFormat().format(Date())).put("user_id", uid(u)).put("lesson_id", l.getInt("id"))
        val verb = b.optJSONObject("verb")?.str("id") ?: ""
        val key = uid(u) to l.getInt("id")
        if (verb.endsWith("/completed") || verb.endsWith("/passed")) completed.getOrPut(key) { System.currentTimeMillis() }
        return ok(JSONObject().put("id", sid).put("lesson_id", key.second).put("completed", key in completed))
    }

    private fun download(u: JSONObject, id: String): Reply {
        val l = visibleLesson(u, id)
        if (!hasTincan(l)) fail(404, "This lesson has no downloadable content")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            z.putNextEntry(ZipEntry("story_html5.html"))
            z.write(lessonPage(l).body)
            z.closeEntry()
        }
        return Reply(200, "application/zip", bytes.toByteArray())
    }

    private fun certificate(q: Req, u: JSONObject, id: String): Reply {
        val c = course(q, u, id)
        val at = approvedAt(c, u) ?: fail(403, "The course is not completed yet")
        val org = orgs.firstOrNull { it.getInt("id") == c.getInt("organization_id") }?.str("name") ?: ""
        val name = listOfNotNull(u.str("first_name"), u.str("last_name")).joinToString(" ").ifBlank { u.str("email") ?: "" }
        return Reply(200, "application/pdf", pdf(listOf("Certificate of Completion", "", "This certifies that", name,
            "has completed the course", c.str("name") ?: "", "on " + dateFormat().format(Date(at)).take(10), org)))
    }

    // ---------------------------------------------------------------- messages

    private fun conversation(u: JSONObject, id: String) =
        conversations.firstOrNull { it.optInt("user_id") == uid(u) && it.getInt("id").toString() == id } ?: fail(404, "Conversation not found")

    private fun conversationJson(c: JSONObject, base: String) = JSONObject().put("id", c.getInt("id"))
        .put("course_id", c.opt("course_id") ?: JSONObject.NULL)
        .put("messages", JSONArray(objs(c.getJSONArray("messages")).map { messageJson(it, base) }))

    /** "from" is "provider" for the user's own messages (the app shows those as its own) and "agency" otherwise. */
    private fun messageJson(m: JSONObject, base: String): JSONObject {
        val sent = dateFormat().parse(m.getString("sent_at"))!!
        val author = m.str("author") ?: ""
        return JSONObject().put("id", m.getInt("id")).put("author", author).put("text", m.str("text"))
            .put("image", "$base/images/avatar-${URLEncoder.encode(author.lowercase().replace(' ', '-'), "UTF-8")}.png")
            .put("from", m.str("from")).put("data", m.optJSONObject("data") ?: JSONObject.NULL)
            .put("sent_at", dateJson(sent.time))
            .put("sent_at_str", SimpleDateFormat("MMM d, yyyy HH:mm", Locale.US).apply { timeZone = UTC }.format(sent))
            .put("read_at", m.str("read_at")?.let { dateJson(dateFormat().parse(it)!!.time) } ?: JSONObject.NULL)
    }

    private fun markAsRead(q: Req, u: JSONObject, id: String): Reply {
        val c = conversation(u, id)
        val now = dateFormat().format(Date())
        objs(c.getJSONArray("messages")).forEach { if (it.str("read_at") == null) it.put("read_at", now) }
        return ok(conversationJson(c, q.base))
    }

    /** Body field "message" (also accepted: "text", "body"). */
    private fun sendMessage(q: Req, u: JSONObject, id: String): Reply {
        val c = conversation(u, id)
        val text = listOf("message", "text", "body").firstNotNullOfOrNull { q.body.str(it)?.takeIf { t -> t.isNotBlank() } }
            ?: fail(422, "message is required")
        val now = dateFormat().format(Date())
        val author = listOfNotNull(u.str("first_name"), u.str("last_name")).joinToString(" ").ifBlank { u.str("email") }
        val m = JSONObject().put("id", nextMessageId++).put("author", author).put("from", "provider").put("text", text.trim())
            .put("sent_at", now).put("read_at", now)
        c.getJSONArray("messages").put(m)
        return ok(messageJson(m, q.base))
    }

    // ---------------------------------------------------------------- help

    private fun contact(q: Req, u: JSONObject): Reply {
        val question = q.body.str("question")?.takeIf { it.isNotBlank() } ?: fail(422, "question is required")
        val entry = JSONObject().put("id", contacts.size + 1).put("user_id", uid(u)).put("regarding", q.body.opt("regarding"))
            .put("question", question).put("organization_id", q.body.opt("organization_id")).put("data", q.body.opt("data"))
            .put("created_at", dateFormat().format(Date()))
        // The question is only appended to the in-memory list, which is lost on stop(); nothing is
        // sent anywhere, although the reply says it was.
        contacts += entry
        return ok(JSONObject().put("id", entry.getInt("id")).put("message", "Your question has been sent"))
    }

    private fun log(q: Req, u: JSONObject): Reply {
        logs += JSONObject(q.body.toString()).put("user_id", uid(u)).put("created_at", dateFormat().format(Date()))
        return ok(JSONObject().put("id", logs.size).put("message", "Log stored"))
    }

    // ---------------------------------------------------------------- generated content

    private fun lessonPage(l: JSONObject): Reply {
        val name = esc(l.str("name") ?: "")
        val html = """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>$name</title></head><body><h1>$name</h1><p>${esc(l.str("description") ?: "")}</p>
<button id="done" onclick="finish()">Complete lesson</button>
<script>
function uuid(){return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g,function(c){var r=Math.random()*16|0;return (c=='x'?r:(r&3|8)).toString(16);});}
function finish(){var q=new URLSearchParams(location.search);
var s={id:uuid(),actor:{objectType:"Agent",account:{name:q.get("user")||""}},
verb:{id:"http://adlnet.gov/expapi/verbs/completed",display:{"en-US":"completed"}},
object:{objectType:"Activity",id:"urn:nevvon:lesson:${l.getInt("id")}"},result:{completion:true,success:true}};
if(window.Nevvon){Nevvon.sendObject(JSON.stringify(s));}document.getElementById("done").disabled=true;}
</script></body></html>"""
        return Reply(200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A 16x16 PNG in one colour derived from the name. */
    private fun png(name: String): ByteArray {
        val h = name.hashCode()
        val raw = ByteArrayOutputStream()
        repeat(16) { raw.write(0); repeat(16) { raw.write(h shr 16 and 255); raw.write(h shr 8 and 255); raw.write(h and 255) } }
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val t = type.toByteArray(Charsets.US_ASCII)
            d.writeInt(data.size); d.write(t); d.write(data)
            d.writeInt(CRC32().apply { update(t); update(data) }.value.toInt())
        }
        val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(16); writeInt(16); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", ihdr.toByteArray())
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A one-page PDF (Helvetica) with one text line per entry, cross-reference table computed. */
    private fun pdf(lines: List<String>): ByteArray {
        fun pdfEsc(s: String) = s.map { if (it.code > 255) '?' else it }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val content = "BT /F1 20 Tf 72 700 Td 30 TL\n" + lines.joinToString("") { "(${pdfEsc(it)}) Tj T*\n" } + "ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.ISO_8859_1)
    }

    // ---------------------------------------------------------------- helpers

    private fun ok(data: Any, wrap: Boolean = true): Reply =
        json(200, if (wrap) JSONObject().put("data", data) else data as JSONObject)

    private fun json(code: Int, o: JSONObject) = Reply(code, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))

    private fun dateJson(t: Long) = JSONObject().put("date", dateFormat().format(Date(t))).put("timezone_type", 3).put("timezone", "UTC")

    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = UTC }

    companion object {
        private val UTC = TimeZone.getTimeZone("UTC")
        private val DOB = Regex("\\d{4}-\\d{2}-\\d{2}")

        private fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

        private fun objs(a: JSONArray?) = if (a == null) mutableListOf() else (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()

        /** A present, non-null value as text (org.json's getString differs between Android and org.json:json). */
        private fun JSONObject.str(k: String): String? = opt(k)?.takeIf { it != JSONObject.NULL }?.toString()

        private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

        private fun readSeed(path: String): String {
            val f = File(path)
            if (f.isFile) return f.readText()
            return BackendStub::class.java.getResourceAsStream("seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: throw IllegalStateException("Seed not found: ${f.absolutePath} (set -Dnevvon.stub.seed)")
        }
    }
}

/** Runs the stand-in alone: `main(port)`, default port 8089; blocks until the process is stopped. */
fun main(args: Array<String>) {
    val stub = BackendStub(args.firstOrNull()?.toIntOrNull() ?: 8089).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("Nevvon backend stand-in listening on ${stub.url}")
    Thread.currentThread().join()
}

/*
 * Stand-in for the app's REST server (the real one can't be had here): a small HTTP server on
 * loopback, built on the JDK's com.sun.net.httpserver and Gson, that serves the requests that
 * DatingService and RegisterWorker send, in the forms they declare, from the in-memory State.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.ParseException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A running stub server. `baseUrl` ends in "/" (Retrofit's baseUrl needs it); tests read `state`
 * and follow a mail's link with `confirmMail`.
 */
class StubServer private constructor(
    private val server: HttpServer,
    private val executor: ExecutorService,
    val state: State
) {
    val port: Int get() = server.address.port

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /**
     * The value for the app's API address setting (localdating.api_base_url): the base URL
     * without its last slash, since the app appends "/photo/" and "/logs" itself (Retrofit takes
     * a bare host URL as a base). A doubled slash before "logs" can't be served: the JDK server
     * reads "//logs" as a host name with an empty path.
     */
    val apiBaseUrl: String get() = "http://127.0.0.1:$port"

    /** Stops serving at once and ends its threads. */
    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /**
     * The stand-in for clicking the link in the last mail sent to the address: the link is
     * requested over HTTP like a mail client would. True when it confirmed the address.
     */
    fun confirmMail(address: String): Boolean {
        val mail = state.lastMailTo(address) ?: return false
        val connection = java.net.URL(baseUrl + mail.link).openConnection() as HttpURLConnection
        return try {
            connection.responseCode == HttpURLConnection.HTTP_OK
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** Starts a server on the loopback port (0 takes a free one) over the given state. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, state: State = State()): StubServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            server.executor = executor
            val routes = Routes(state)
            server.createContext("/") { exchange -> routes.handle(exchange) }
            server.start()
            return StubServer(server, executor, state)
        }
    }
}

/** Starts the stub server on the loopback port args[0] (0 or none: a free port) and prints its base URL. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: 0)
    println(server.baseUrl)
}

/** One request as the handlers read it. */
private class Request(val exchange: HttpExchange, val method: String, val segments: List<String>, val body: ByteArray) {
    val query: Map<String, String> by lazy { parseForm(exchange.requestURI.rawQuery) }
    val form: Map<String, String> by lazy { parseForm(String(body, Charsets.UTF_8)) }
    val parts: Map<String, Part> by lazy { parseMultipart(exchange.requestHeaders.getFirst("Content-Type"), body) }
    val accessToken: String? get() = exchange.requestHeaders.getFirst("X-Access-Token")
}

/** An answer: status, content type and body. */
private class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

private class HttpError(val status: Int, message: String) : Exception(message)

private class Routes(private val state: State) {

    fun handle(exchange: HttpExchange) {
        val reply = try {
            // MainApplication.resolvePhotoUrl and RegisterWorker put a slash after the base URL's
            // own, so empty segments are dropped. The path is cut from the request's own text:
            // parsed as a URI, "//photo/x" would name a host "photo".
            val path = exchange.requestURI.toString().substringBefore('?').substringBefore('#')
            val segments = path.split("/").filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, "UTF-8") }
            val request = Request(exchange, exchange.requestMethod, segments, exchange.requestBody.readBytes())
            // One request at a time reads and changes the state, so each answer is consistent.
            synchronized(state) { route(request) }
        } catch (e: HttpError) {
            json(e.status, Json.error(e.message ?: ""))
        } catch (e: Exception) {
            json(HttpURLConnection.HTTP_INTERNAL_ERROR, Json.error(e.toString()))
        }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(r: Request): Reply {
        val s = r.segments
        val m = r.method
        return when {
            m == "POST" && s == listOf("login") -> login(r)
            m == "POST" && s == listOf("register") -> register(r)
            m == "POST" && s == listOf("photo") -> uploadPhoto(r)
            m == "GET" && s.size == 2 && s[0] == "photo" -> servePhoto(s[1])
            m == "POST" && s == listOf("logs") -> logs(r)
            m == "GET" && s == listOf("mail", "confirm") -> confirmMail(r)
            s.firstOrNull() == "profile" -> profileRoute(r, authorized(r), s.drop(1))
            else -> throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "no route for $m /${s.joinToString("/")}")
        }
    }

    private fun profileRoute(r: Request, me: Profile, s: List<String>): Reply {
        val m = r.method
        return when {
            m == "POST" && s.isEmpty() -> updateProfile(r, me)
            m == "POST" && s == listOf("location") -> location(r, me)
            m == "POST" && s == listOf("register_messaging_token") -> messagingToken(r, me)
            m == "GET" && s == listOf("offers") -> offers(r, me)
            m == "POST" && s.size == 3 && s[0] == "offers" -> respond(me, s[1], s[2])
            m == "POST" && s.size == 2 && s[0] == "superlike" -> superLike(me, s[1])
            m == "POST" && s.size == 2 && s[0] == "force" -> force(me, s[1])
            m == "GET" && s == listOf("matches") -> json(HttpURLConnection.HTTP_OK, state.matchesOf(me, r.query["after"]).map { Json.match(state, me, it) })
            m == "POST" && s.size == 3 && s[0] == "matches" && s[2] == "messages" -> sendMessage(r, me, s[1])
            m == "GET" && s == listOf("messages") -> json(HttpURLConnection.HTTP_OK, state.messagesOf(me, r.query["after"]).map { message(me, it) })
            m == "GET" && s == listOf("likers") -> json(HttpURLConnection.HTTP_OK, state.likers(me).map { Json.liker(state, me, it) })
            m == "POST" && s.size == 3 && s[0] == "likers" -> respond(me, s[1], s[2])
            m == "POST" && s == listOf("boost") -> startBoost(me)
            m == "GET" && s == listOf("boost") -> json(HttpURLConnection.HTTP_OK, state.boost(me)?.let { Json.boost(it) })
            m == "GET" && s == listOf("viewers") -> json(HttpURLConnection.HTTP_OK, Json.viewers(me.viewers))
            m == "GET" && s == listOf("subscription") -> json(200, Json.subscription(state.items(me), state.subscriptionExpiry(me)))
            m == "POST" && s == listOf("redeem") -> redeem(r, me)
            m == "POST" && s == listOf("subscribe") -> subscribe(r, me)
            m == "GET" && s == listOf("mail", "verification") ->
                if (state.isMailVerified(me)) empty(HttpURLConnection.HTTP_OK) else json(HttpURLConnection.HTTP_FORBIDDEN, Json.error("mail not confirmed"))
            else -> throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "no route for $m /profile/${s.joinToString("/")}")
        }
    }

    /** The profile of the X-Access-Token header; 401 without a valid one. */
    private fun authorized(r: Request): Profile =
        state.profileByAccessToken(r.accessToken) ?: throw HttpError(HttpURLConnection.HTTP_UNAUTHORIZED, "unauthorized")

    private fun uid(idToken: String?): String =
        idToken?.let { idTokenUid(it) } ?: throw HttpError(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid firebase token")

    /** A registered user gets the access token and profile; a user with no profile gets 404, so the app shows its register screen. */
    private fun login(r: Request): Reply {
        val uid = uid(r.form["firebase_token"])
        val profile = state.profileByUid(uid) ?: throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "not registered")
        return json(HttpURLConnection.HTTP_OK, Json.authentication(profile))
    }

    private fun register(r: Request): Reply {
        val uid = uid(r.parts["firebase_token"]?.text)
        val profile = state.register(uid, profileFields(r))
        return json(HttpURLConnection.HTTP_OK, Json.authentication(profile))
    }

    private fun updateProfile(r: Request, me: Profile): Reply {
        state.updateProfile(me, profileFields(r))
        return json(HttpURLConnection.HTTP_OK, Json.matchConfiguration(me))
    }

    private fun profileFields(r: Request): ProfileFields {
        fun text(name: String) = r.parts[name]?.text ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "missing $name")
        fun number(name: String) = text(name).toFloatOrNull() ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "bad $name")
        val birthDate = try {
            State.dateFormat().parse(text("birth_date"))
        } catch (e: ParseException) {
            throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "bad birth_date")
        }
        return ProfileFields(
            name = text("name"),
            birthDate = birthDate,
            gender = number("gender").toInt(),
            matchGender = number("match_gender").toInt(),
            minAge = number("min_age").toInt(),
            maxAge = number("max_age").toInt(),
            distance = number("distance"),
            email = text("email"),
            emailConsent = text("email_consent").toBoolean(),
            photos = text("photos").split(",").map { it.trim() }.filter { it.isNotEmpty() },
            description = text("description")
        )
    }

    /** Stores the first file part's bytes and answers its id. */
    private fun uploadPhoto(r: Request): Reply {
        val part = r.parts.values.firstOrNull { it.fileName != null } ?: r.parts.values.firstOrNull()
            ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "no photo part")
        val photo = state.storePhoto(part.contentType ?: "application/octet-stream", part.bytes)
        return json(HttpURLConnection.HTTP_OK, Json.photo(photo.id))
    }

    private fun servePhoto(id: String): Reply {
        val photo = state.photo(id) ?: throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "no photo $id")
        return Reply(HttpURLConnection.HTTP_OK, photo.bytes, photo.contentType)
    }

    /** RegisterWorker posts the buffered log lines as text/plain. */
    private fun logs(r: Request): Reply {
        state.addLogs(String(r.body, Charsets.UTF_8).split("\n").filter { it.isNotEmpty() })
        return empty(HttpURLConnection.HTTP_OK)
    }

    /** The link in the mail. */
    private fun confirmMail(r: Request): Reply =
        if (state.confirmMail(r.query["code"].orEmpty())) Reply(HttpURLConnection.HTTP_OK, "Address confirmed.".toByteArray(), "text/plain; charset=utf-8")
        else throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "unknown confirmation code")

    private fun location(r: Request, me: Profile): Reply {
        val lat = r.form["lat"]?.toDoubleOrNull() ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "bad lat")
        val lng = r.form["lng"]?.toDoubleOrNull() ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "bad lng")
        state.updateLocation(me, lat, lng)
        return empty(HttpURLConnection.HTTP_OK)
    }

    private fun messagingToken(r: Request, me: Profile): Reply {
        val token = r.form["messaging_token"] ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "missing messaging_token")
        state.registerMessagingToken(me, token, r.form["has_ab_test_capability"].toBoolean())
        return empty(HttpURLConnection.HTTP_OK)
    }

    private fun offers(r: Request, me: Profile): Reply =
        json(HttpURLConnection.HTTP_OK, state.offers(me, r.query["after"], r.query["offer_count"]?.toLongOrNull()).map { Json.offer(it) })

    /** An answer to an offer or a liker: the match it made, or JSON null. */
    private fun respond(me: Profile, otherId: String, choice: String): Reply {
        if (choice !in listOf("none", "like", "nope", "super_like")) throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "bad answer $choice")
        val (other, match) = state.respond(me, otherId, choice)
        if (other == null) throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "no profile $otherId")
        return json(HttpURLConnection.HTTP_OK, match?.let { Json.match(state, me, it) })
    }

    private fun other(id: String): Profile =
        state.profiles[id] ?: throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "no profile $id")

    private fun superLike(me: Profile, otherId: String): Reply = spent(me, state.superLike(me, other(otherId)))

    private fun force(me: Profile, otherId: String): Reply = spent(me, state.force(me, other(otherId)))

    /** 200 with the match and the items left, or 402 with the items when none was left. */
    private fun spent(me: Profile, spent: Spent): Reply =
        if (spent.ok) json(HttpURLConnection.HTTP_OK, Json.actionMatch(spent.match?.let { Json.match(state, me, it) }, state.items(me)))
        else json(HttpURLConnection.HTTP_PAYMENT_REQUIRED, Json.itemError(state.items(me), "no items left"))

    private fun startBoost(me: Profile): Reply {
        val boost = state.startBoost(me)
            ?: return json(HttpURLConnection.HTTP_PAYMENT_REQUIRED, Json.itemError(state.items(me), "no items left"))
        return json(HttpURLConnection.HTTP_OK, Json.boostResponse(boost, state.items(me)))
    }

    /** A message to a match: the text part, and a photo part when one is sent. */
    private fun sendMessage(r: Request, me: Profile, matchId: String): Reply {
        val match = state.match(me, matchId) ?: throw HttpError(HttpURLConnection.HTTP_NOT_FOUND, "no match $matchId")
        val text = r.parts["message"]?.text ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "missing message")
        val photoPart = r.parts.values.firstOrNull { it.name != "message" && it.bytes.isNotEmpty() }
        val photoId = photoPart?.let { state.storePhoto(it.contentType ?: "application/octet-stream", it.bytes).id }
        return json(HttpURLConnection.HTTP_OK, message(me, state.sendMessage(me, match, text, photoId)))
    }

    private fun message(me: Profile, message: Message): Any = Json.message(state, me, message)

    private fun redeem(r: Request, me: Profile): Reply {
        val sku = r.form["purchase_sku"] ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "missing purchase_sku")
        val token = r.form["purchase_token"] ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "missing purchase_token")
        val (status, itemId) = state.redeem(me, sku, token, billingHoldsPurchase(sku, token))
        if (status != 200) return json(status, Json.error(if (status == 410) "token already redeemed" else "unknown purchase"))
        // An item sku answers its credited item; one-time premium, which credits no item, answers
        // the first item's state (the worker stores the one ItemResponse it gets).
        val credited = itemId ?: ItemIds.ALL.first()
        return json(200, Json.item(state.items(me).first { it.first == credited }))
    }

    private fun subscribe(r: Request, me: Profile): Reply {
        val sku = r.form["purchase_sku"] ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "missing purchase_sku")
        val token = r.form["purchase_token"] ?: throw HttpError(HttpURLConnection.HTTP_BAD_REQUEST, "missing purchase_token")
        val status = state.subscribe(me, sku, token, billingHoldsPurchase(sku, token))
        if (status >= 300) return json(status, Json.error(if (status == 410) "token of another user" else "unknown purchase"))
        return json(status, state.items(me).map { Json.item(it) })
    }

    private fun json(status: Int, body: Any?) = Reply(status, Json.gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun empty(status: Int) = Reply(status, ByteArray(0), "text/plain; charset=utf-8")
}

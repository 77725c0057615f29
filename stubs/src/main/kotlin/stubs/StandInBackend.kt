/*
 * Stand-in for the age-verification back end: the REST API and the SignalR hub "/qrcode" that the
 * library talks to, which cannot be had here. It runs on OkHttp's MockWebServer and keeps what it
 * is sent in memory. Its face, age and document judgements are not computed: each picture carries
 * them in a QR code whose text is "key=value" pairs split by ";" (a face: age, person and maybe
 * spoof=1; an ID: born=yyyy-mm-dd and person). A picture without a readable code shows no face or
 * no document.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class StandInBackend(private val clientId: String, private val clientSecret: String, private val minAge: Int = 20) {
    val server = MockWebServer()
    private val gson = Gson()
    private val issuedTokens = ConcurrentHashMap.newKeySet<String>()
    private val faces = ConcurrentHashMap<String, Map<String, String>>()
    private val documents = ConcurrentHashMap<String, Map<String, String>>()
    private val connectionIds = ConcurrentHashMap<String, String>()
    private val hubSockets = ConcurrentHashMap<String, WebSocket>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    /** Starts on this machine's loopback address; port 0 takes a free one. */
    fun start(port: Int = 0): StandInBackend = apply { server.start(InetAddress.getLoopbackAddress(), port) }

    /** The server's root URL, ending in "/": the REST base URL and the hub's server. */
    fun url(): String = server.url("/").toString()

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/request-access-token" -> requestAccessToken(gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java))
            "/qrcode/negotiate" -> negotiate()
            "/qrcode" -> connectionIds[url.queryParameter("id") ?: ""]
                ?.let { MockResponse().withWebSocketUpgrade(HubListener(it)) } ?: MockResponse().setResponseCode(404)
            "/api/AgeVerification/SendToMobile" -> sendToMobile(request, url.queryParameter("connectionId"), url.queryParameter("clientId"))
            else -> if ((request.getHeader("Authorization")?.removePrefix("Bearer ") ?: "") !in issuedTokens) {
                MockResponse().setResponseCode(401)
            } else when (url.encodedPath) {
                "/get-age" -> getAge(readPicture(parts(request)["file"]))
                "/upload-front-doc" -> uploadFrontDoc(parts(request))
                "/get-age-verification" -> getAgeVerification(url.queryParameter("request_id"))
                "/face-match" -> faceMatch(parts(request))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun requestAccessToken(body: JsonObject): MockResponse {
        if (body.get("client_id")?.asString != clientId || body.get("client_secret")?.asString != clientSecret) {
            return MockResponse().setResponseCode(401)
        }
        val token = UUID.randomUUID().toString()
        issuedTokens.add(token)
        return ok(mapOf("token" to token))
    }

    private fun getAge(face: Map<String, String>?): MockResponse {
        val requestId = UUID.randomUUID().toString()
        face?.let { faces[requestId] = it }
        val spoof = face?.get("spoof") == "1"
        return ok(
            mapOf(
                "age" to face?.get("age")?.toFloat(),
                "gender" to face?.get("gender"),
                "race" to face?.get("race"),
                "emotion" to face?.get("emotion"),
                "is_face_visible" to if (face == null) 0 else 1,
                "status" to if (face == null || spoof) "FAILURE" else "SUCCESS",
                "is_spoof" to if (spoof) 1 else 0,
                "request_id" to requestId
            )
        )
    }

    private fun uploadFrontDoc(parts: Map<String, ByteArray>): MockResponse {
        val document = readPicture(parts["file"])
        if (document?.get("born") == null) {
            return ok(mapOf("status" to "FAILURE", "reason" to "No document could be read!"))
        }
        documents[parts["request_id"]?.decodeToString() ?: ""] = document
        return ok(mapOf("status" to "SUCCESS"))
    }

    private fun getAgeVerification(requestId: String?): MockResponse {
        val document = documents[requestId ?: ""]
        return ok(
            mapOf(
                "is_verified" to (document != null),
                "predicted_age" to (faces[requestId ?: ""]?.get("age")?.toDouble() ?: 0.0),
                "documented_age" to (document?.let { Period.between(LocalDate.parse(it["born"]), LocalDate.now()).years } ?: 0)
            )
        )
    }

    private fun faceMatch(parts: Map<String, ByteArray>): MockResponse {
        val face = readPicture(parts["face_frame"])
        val document = readPicture(parts["id_frame"])
        val samePerson = face?.get("person") != null && face["person"] == document?.get("person")
        return ok(
            mapOf(
                "similarity_status" to if (samePerson) 1 else 0,
                "similarity_score" to if (samePerson) 1.0 else 0.0,
                "is_spoof" to if (face?.get("spoof") == "1" || document?.get("spoof") == "1") 1 else 0
            )
        )
    }

    /**
     * Answered whatever the HTTP method, whereas an ASP.NET Core SignalR server accepts negotiate
     * only as POST.
     */
    private fun negotiate(): MockResponse {
        val connectionId = UUID.randomUUID().toString()
        val connectionToken = UUID.randomUUID().toString()
        connectionIds[connectionToken] = connectionId
        val transports = listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary")))
        return json(
            mapOf(
                "negotiateVersion" to 1,
                "connectionId" to connectionId,
                "connectionToken" to connectionToken,
                "availableTransports" to transports
            )
        )
    }

    /** The other device: a GET says that a scan has begun, a POST sends the face it took. */
    private fun sendToMobile(request: RecordedRequest, connectionId: String?, clientId: String?): MockResponse {
        if (clientId != this.clientId) return MockResponse().setResponseCode(403)
        val socket = hubSockets[connectionId ?: ""] ?: return MockResponse().setResponseCode(404)
        if (request.method == "GET") {
            sendToHub(socket, "NotifyForStart")
        } else {
            val face = readPicture(parts(request)["file"])
            val spoof = face?.get("spoof") == "1"
            val age = face?.get("age")?.toFloat()?.toInt() ?: 0
            val passed = face != null && !spoof && age >= minAge
            sendToHub(socket, "ScanComplete", if (passed) "SUCCESS" else "FAILURE", if (spoof) 1 else 0, age)
        }
        return json(mapOf("status" to true))
    }

    private fun sendToHub(socket: WebSocket, target: String, vararg arguments: Any) {
        socket.send(gson.toJson(mapOf("type" to 1, "target" to target, "arguments" to arguments)) + RECORD_SEPARATOR)
    }

    /** One hub connection, speaking the JSON hub protocol: records end with 0x1E. */
    private inner class HubListener(private val connectionId: String) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) {
            text.split(RECORD_SEPARATOR).filter { it.isNotBlank() }.forEach { record ->
                val message = gson.fromJson(record, JsonObject::class.java)
                when (message.get("type")?.asInt) {
                    /**
                     * Any record without a type is taken as the handshake and answered with the
                     * empty reply. Its protocol and version are not checked, whereas a SignalR
                     * server rejects a protocol it does not support.
                     */
                    null -> {
                        hubSockets[connectionId] = webSocket
                        webSocket.send("{}$RECORD_SEPARATOR")
                    }
                    /**
                     * Invocations of other hub methods get no answer here, whereas a SignalR
                     * server answers an invocation that has an id and names an unknown method with
                     * a completion carrying an error.
                     */
                    1 -> if (message.get("target").asString == "GetConnectionId") {
                        val completion = mapOf("type" to 3, "invocationId" to message.get("invocationId").asString, "result" to connectionId)
                        webSocket.send(gson.toJson(completion) + RECORD_SEPARATOR)
                    }
                    /**
                     * Pings are only echoed; a SignalR server also sends its own pings on a timer,
                     * which this one never does.
                     */
                    6 -> webSocket.send("{\"type\":6}$RECORD_SEPARATOR")
                    7 -> webSocket.close(1000, null)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            hubSockets.remove(connectionId)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            hubSockets.remove(connectionId)
        }
    }

    private fun parts(request: RecordedRequest): Map<String, ByteArray> {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return emptyMap()
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                val content = part.body.readByteArray()
                if (name != null) parts[name] = content
            }
        }
        return parts
    }

    /** The judgements a picture carries, or null when it holds no readable code. */
    private fun readPicture(picture: ByteArray?): Map<String, String>? {
        val image = picture?.let { ImageIO.read(ByteArrayInputStream(it)) } ?: return null
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
        } catch (e: ReaderException) {
            return null
        }
        return text.split(";").map { it.split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0].trim() to it[1].trim() }
    }

    private fun ok(result: Any) = json(mapOf("status" to true, "message" to "OK", "result" to result))

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    companion object {
        private const val RECORD_SEPARATOR = "\u001e"

        /** Arguments: port, accepted client id, client secret, and the minimum age for hub results. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StandInBackend(args[1], args[2], args.getOrNull(3)?.toInt() ?: 20).start(args[0].toInt())
            println("Stand-in back end at ${backend.url()}")
            Thread.currentThread().join()
        }
    }
}

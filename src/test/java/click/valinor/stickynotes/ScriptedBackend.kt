/*
 * Serves scripted HTTP answers from a local MockWebServer, started as soon as the object is built.
 * Each request is reduced to a key of its method and its path below /api/v1/. The key and its
 * query are logged in requests, and the request is answered by the matching lambda in answers. If
 * no lambda matches, GET notes/sync and GET chat/sync get a 200 JSON body with a serverTime field,
 * and every other key gets 404. Call reset between tests to clear both the scripts and the log.
 * Point the client at url.
 */
package click.valinor.stickynotes

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A MockWebServer that answers by "METHOD path" below /api/v1/; sync calls answer empty by default. */
class ScriptedBackend {
    private val server = MockWebServer()
    /**
     * Concurrent collections, because MockWebServer dispatches on its own threads while the test
     * thread reads and fills these.
     */
    val answers = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query is left out of the key, so GET /api/v1/notes/sync?a=1 matches the
                // script stored under "GET notes/sync".
                val key = "${request.method} ${request.requestUrl!!.encodedPath.removePrefix("/api/v1/")}"
                // The log entry keeps the query, e.g. "GET notes/sync?a=1", so tests can assert on
                // the parameters sent.
                requests += key + (request.requestUrl!!.query?.let { "?$it" } ?: "")
                return answers[key]?.invoke(request) ?: when (key) {
                    "GET notes/sync", "GET chat/sync" -> json("""{"serverTime":"2026-01-01T00:00:00Z"}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    val url: String get() = server.url("/api/v1/").toString()

    fun reset() { answers.clear(); requests.clear() }

    companion object {
        fun json(body: String, code: Int = 200): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

        /**
         * Builds one note's JSON object for scripted answers; the colour is always Blue.
         */
        fun note(id: String, text: String, updatedAt: String = "2026-01-01T00:00:00Z", version: Int = 1) =
            """{"id":"$id","text":"$text","color":"Blue","updatedAt":"$updatedAt","version":$version}"""
    }
}

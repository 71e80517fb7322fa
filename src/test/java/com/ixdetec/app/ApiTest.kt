/*
 * Checks how Api turns an HTTP answer into an ApiException message. errorOf starts a JDK
 * HttpServer that answers /api/me with a fixed status and body, and points a fresh Api at it
 * through baseUrl. It returns the exception's message, or null when me() succeeds, and stops the
 * server in finally whatever happens.
 */
package com.ixdetec.app

import com.ixdetec.app.data.Api
import com.ixdetec.app.data.ApiException
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /** The message that Api gives for a /api/me answer of [status] and [body]. */
    private fun errorOf(status: Int, body: String): String? {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/me") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val api = Api().apply { baseUrl = "http://127.0.0.1:${server.address.port}" }
            runBlocking { api.me() }
            return null
        } catch (e: ApiException) {
            return e.message
        } finally {
            server.stop(0)
        }
    }

    @Test fun parse_errorMessageIsTheDetail_orTheBodyStartWhenNoDetail() {
        assertEquals("Server is down", errorOf(503, """{"detail":"Server is down"}"""))
        // A blank detail is not used as the message; the raw body comes back instead.
        assertEquals("""{"detail":""}""", errorOf(400, """{"detail":""}"""))
        val page = "<html>" + "x".repeat(400)
        // A body with no JSON detail is cut to its first 220 characters.
        assertEquals(page.take(220), errorOf(502, page))
        // A 200 answer parses, so no exception and no message.
        assertEquals(null, errorOf(200, """{"user":{"id":1,"phone":"9876543210"}}"""))
    }
}

/*
 * Suspend wrapper over the JDK HTTP client. get and post build a request through request, which
 * sets a 30-second timeout and adds the identity headers. send then runs the blocking call on the
 * IO dispatcher.
 */
package org.jetbrains.security.model

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.security.ClientData

/**
 * The JDK HTTP client; requests carry the client's identity as headers when clientData is given.
 */
class HttpClientApi(private val clientData: ClientData?) {
    /**
     * A single client per instance serves every request; connecting may take at most 10 seconds,
     * separate from the 30-second per-request timeout.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    suspend fun <T> get(url: String, bodyHandler: HttpResponse.BodyHandler<T>): HttpResponse<T> =
        send(request(url).GET().build(), bodyHandler)

    suspend fun <T> post(url: String, json: String, bodyHandler: HttpResponse.BodyHandler<T>): HttpResponse<T> =
        send(request(url).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json)).build(), bodyHandler)

    private fun request(url: String): HttpRequest.Builder {
        val builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
        clientData?.let {
            builder.header("X-Device-Token", it.deviceToken).header("X-Application-Mode", it.applicationModeLiteral.toString())
            // The user header is added only when a user id is known, while the token and mode
            // headers go with every request once clientData is set.
            it.userId?.let { id -> builder.header("X-User-Id", id) }
        }
        return builder
    }

    private suspend fun <T> send(request: HttpRequest, bodyHandler: HttpResponse.BodyHandler<T>): HttpResponse<T> =
        withContext(Dispatchers.IO) { client.send(request, bodyHandler) }
}

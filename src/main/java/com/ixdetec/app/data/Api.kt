/*
 * Wraps a Ktor OkHttp client to call the app's JSON API, turning each endpoint into one suspend
 * function. Every call resolves its path through abs against baseUrl and goes through parse, which
 * decodes 2xx bodies with the shared lenient Json and raises ApiException for any other status.
 * token and baseUrl are read each time a request is built, so values set before a call apply to
 * it. The OTP calls send no Authorization header; the others attach one whenever token is
 * non-null.
 */
package com.ixdetec.app.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/** Thin HTTP layer over the /api endpoints. */
class Api {
    /**
     * Volatile so a value written on one thread is seen by requests started on another. While it
     * is null, auth() adds no header.
     */
    @Volatile var token: String? = null
    @Volatile var baseUrl: String = "https://api.example"

    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        // Unknown response fields are skipped instead of failing decoding, so the server can add
        // fields.
        ignoreUnknownKeys = true
        isLenient = true
        // Null properties are left out of request bodies, and missing nullable fields decode as
        // null.
        explicitNulls = false
    }

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            // Whole requests and socket reads may take up to 90 s, while connecting gives up after
            // 20 s.
            requestTimeoutMillis = 90_000
            connectTimeoutMillis = 20_000
            socketTimeoutMillis = 90_000
        }
    }

    fun abs(path: String): String =
        if (path.startsWith("http")) path else baseUrl.trimEnd('/') + path

    private fun HttpRequestBuilder.auth() {
        token?.let { header("Authorization", "Bearer $it") }
    }

    /** Runs the request; decodes a 2xx body, otherwise throws with the server's detail or the body start. */
    suspend fun <T> parse(block: suspend () -> HttpResponse, decoder: (String) -> T): T {
        val res = block()
        val text = res.bodyAsText()
        return if (res.status.value in 200..299) {
            decoder(text)
        } else {
            // If the error body parses as ErrorBody with a non-blank detail, that becomes the
            // message. Otherwise the first 220 characters of the raw body are used, so a long HTML
            // error page is cut short.
            val msg = runCatching { json.decodeFromString<ErrorBody>(text).detail }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: text.take(220)
            throw ApiException(msg)
        }
    }

    /** GET returning the raw response text. */
    private suspend fun rawGet(path: String): String =
        parse({ client.get(abs(path)) { auth() } }) { it }

    suspend fun catalog(): Catalog =
        parse({ client.get(abs("/api/catalog")) { auth() } }) { json.decodeFromString<Catalog>(it) }
    suspend fun me(): MeResponse =
        parse({ client.get(abs("/api/me")) { auth() } }) { json.decodeFromString<MeResponse>(it) }

    suspend fun requestOtp(phone: String): OtpResponse = parse({
        client.post(abs("/api/auth/otp")) { contentType(ContentType.Application.Json); setBody(OtpReq(phone)) }
    }) { json.decodeFromString<OtpResponse>(it) }

    suspend fun verifyOtp(phone: String, code: String, name: String): AuthResponse = parse({
        client.post(abs("/api/auth/verify")) {
            // A blank name becomes null, which explicitNulls = false drops from the JSON.
            contentType(ContentType.Application.Json); setBody(VerifyReq(phone, code, name.ifBlank { null }))
        }
    }) { json.decodeFromString<AuthResponse>(it) }

    // ── authed ──
    suspend fun upload(bytes: ByteArray): UploadResponse = parse({
        val form = formData {
            // The single "file" part is always labelled image/jpeg and named photo.jpg, whatever
            // the bytes contain.
            append("file", bytes, Headers.build {
                append(HttpHeaders.ContentType, "image/jpeg")
                append(HttpHeaders.ContentDisposition, "filename=\"photo.jpg\"")
            })
        }
        client.post(abs("/api/uploads")) { auth(); setBody(MultiPartFormDataContent(form)) }
    }) { json.decodeFromString<UploadResponse>(it) }

    suspend fun createJob(template: String, inputs: List<String>): JobResponse = parse({
        client.post(abs("/api/jobs")) {
            auth(); contentType(ContentType.Application.Json); setBody(JobReq(template, inputs))
        }
    }) { json.decodeFromString<JobResponse>(it) }

    suspend fun job(id: Int): JobResponse =
        parse({ client.get(abs("/api/jobs/$id")) { auth() } }) { json.decodeFromString<JobResponse>(it) }
    suspend fun jobs(): JobsResponse =
        parse({ client.get(abs("/api/jobs")) { auth() } }) { json.decodeFromString<JobsResponse>(it) }
    suspend fun wallet(): Wallet =
        parse({ client.get(abs("/api/wallet")) { auth() } }) { json.decodeFromString<Wallet>(it) }

    suspend fun purchase(pack: String): PurchaseResponse = parse({
        client.post(abs("/api/wallet/purchase")) { auth(); contentType(ContentType.Application.Json); setBody(PurchaseReq(pack)) }
    }) { json.decodeFromString<PurchaseResponse>(it) }

    suspend fun updateName(name: String): MeResponse = parse({
        client.patch(abs("/api/me")) { auth(); contentType(ContentType.Application.Json); setBody(NameReq(name)) }
    }) { json.decodeFromString<MeResponse>(it) }

    /**
     * Any failure, including a non-2xx status, is swallowed, so callers cannot tell whether the
     * server ended the session.
     */
    suspend fun logout() { runCatching { rawGet("/api/auth/logout") } }
    /**
     * Returns true only when /health answers with a 2xx status and its body is read.
     */
    private suspend fun ping(): Boolean = runCatching { rawGet("/health") }.isSuccess
}

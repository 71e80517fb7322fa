/*
 * STAND-IN for the app's backend (the /api endpoints that data/Api.kt calls), for tests and local
 * runs; not the real server. It keeps users, tokens, OTP codes, credits, uploads and jobs in
 * memory and serves the media it stores. Beside it stand in:
 *  - the OTP sender (an SMS sign-in service): the code is not texted but returned as dev_code;
 *  - billing (a payment service): every purchase is unpaid unless a test's own call sets
 *    paymentsPaid;
 *  - the renderer: Renderer.kt.
 * The catalog, packs and covers come from stubs/data.
 */
package com.ixdetec.stub

import com.ixdetec.app.data.AuthResponse
import com.ixdetec.app.data.Catalog
import com.ixdetec.app.data.ErrorBody
import com.ixdetec.app.data.Job
import com.ixdetec.app.data.JobReq
import com.ixdetec.app.data.JobResponse
import com.ixdetec.app.data.JobsResponse
import com.ixdetec.app.data.MeResponse
import com.ixdetec.app.data.NameReq
import com.ixdetec.app.data.OtpReq
import com.ixdetec.app.data.OtpResponse
import com.ixdetec.app.data.PurchaseReq
import com.ixdetec.app.data.PurchaseResponse
import com.ixdetec.app.data.UploadResponse
import com.ixdetec.app.data.User
import com.ixdetec.app.data.VerifyReq
import com.ixdetec.app.data.Wallet
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.toByteArray
import java.io.File
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** An error answer: the status and {"detail": ...}. */
class Fail(val status: HttpStatusCode, detail: String) : Exception(detail)

class StubServer(
    val port: Int = 0,
    @Volatile var demoMode: Boolean = false,
    /** How long a job stays queued, then processing. */
    @Volatile var stepMillis: Long = 1500,
    dataDir: File = File("stubs/data"),
) {
    /** Billing stand-in: purchases are unpaid until a test's own call sets this. */
    @Volatile var paymentsPaid = false

    /** Renderer stand-in: a test's own call can make renders fail, as a real renderer sometimes does. */
    @Volatile var failRenders = false

    private class Account(val id: Int, val phone: String, var name: String, var credits: Int, var trialUsed: Boolean, val createdAt: String) {
        fun user() = User(id, phone, name, credits, trialUsed, createdAt)
    }
    private class Code(val code: String, val expires: Long)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val covers = File(dataDir, "covers")
    private val data = File(dataDir, "catalog.json").readText()
    private val catalog = json.decodeFromString<Catalog>(data)
    private val shop = json.decodeFromString<Wallet>(data)
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, Code>()
    private val accounts = ConcurrentHashMap<Int, Account>()
    private val tokens = ConcurrentHashMap<String, Int>()
    private val jobs = ConcurrentHashMap<Int, Pair<Int, Job>>()
    private val media = ConcurrentHashMap<String, ByteArray>()
    private var lastId = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun nextId() = synchronized(this) { ++lastId }

    private val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        intercept(ApplicationCallPipeline.Plugins) {
            try { proceed() } catch (e: Fail) {
                context.respondText(json.encodeToString(ErrorBody(e.message!!)), ContentType.Application.Json, e.status)
            }
        }
        routing {
            get("/health") { call.reply(mapOf("ok" to true)) }
            post("/api/auth/otp") { call.reply(sendOtp(call.body<OtpReq>().phone)) }
            post("/api/auth/verify") { call.reply(verify(call.body())) }
            get("/api/me") { call.reply(MeResponse(call.account().user(), demoMode)) }
            patch("/api/me") {
                val account = call.account()
                val name = call.body<NameReq>().name.trim()
                if (name.isEmpty()) throw Fail(HttpStatusCode.BadRequest, "Name can't be blank")
                account.name = name
                call.reply(MeResponse(account.user(), demoMode))
            }
            get("/api/auth/logout") { call.account(); tokens.remove(call.token()); call.reply(mapOf("ok" to true)) }
            get("/api/catalog") {
                val categories = catalog.categories.map { c -> c.copy(count = catalog.templates.count { it.category == c.slug }) }
                call.reply(catalog.copy(demo_mode = demoMode, categories = categories))
            }
            post("/api/uploads") { call.account(); call.reply(upload(call)) }
            post("/api/jobs") { call.reply(createJob(call.account(), call.body())) }
            get("/api/jobs") {
                val id = call.account().id
                call.reply(JobsResponse(jobs.values.filter { it.first == id }.map { it.second }.sortedByDescending { it.id }))
            }
            get("/api/jobs/{id}") {
                val id = call.account().id
                val job = jobs[call.parameters["id"]?.toIntOrNull()]?.takeIf { it.first == id }?.second
                    ?: throw Fail(HttpStatusCode.NotFound, "Job not found")
                call.reply(JobResponse(job))
            }
            get("/api/wallet") {
                val account = call.account()
                call.reply(Wallet(account.credits, account.trialUsed, shop.trialPrice, shop.packs))
            }
            post("/api/wallet/purchase") { call.reply(purchase(call.account(), call.body())) }
            get("/media/{kind}/{name}") {
                val name = call.parameters["name"]!!
                val path = "/media/${call.parameters["kind"]}/$name"
                val bytes = media[path] ?: File(covers, name).takeIf { path.startsWith("/media/covers/") && it.isFile }?.readBytes()
                    ?: throw Fail(HttpStatusCode.NotFound, "No such file")
                call.respondBytes(bytes, contentTypeOf(name))
            }
        }
    }

    /** The URL that the app's server setting takes (read once the server has started). */
    val url: String by lazy { "http://127.0.0.1:${runBlocking { engine.engine.resolvedConnectors().first().port }}" }

    fun start(wait: Boolean = false): StubServer = apply { engine.start(wait) }

    fun stop() { scope.cancel(); engine.stop(0, 500) }

    // ---- OTP sign-in -------------------------------------------------------

    private fun sendOtp(phone: String): OtpResponse {
        if (!phone.matches(Regex("\\d{10}"))) throw Fail(HttpStatusCode.BadRequest, "Enter a 10-digit mobile number")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = Code(code, System.currentTimeMillis() + OTP_TTL * 1000L)
        // The OTP sender stand-in: no SMS, the code goes back to the app.
        return OtpResponse(devCode = code, ttl = OTP_TTL, hint = "Demo: no SMS is sent")
    }

    private fun verify(req: VerifyReq): AuthResponse {
        val sent = codes[req.phone]
        if (sent == null || sent.code != req.code || System.currentTimeMillis() > sent.expires) {
            throw Fail(HttpStatusCode.BadRequest, "Wrong or expired OTP")
        }
        codes.remove(req.phone)
        val account = synchronized(this) {
            accounts.values.find { it.phone == req.phone }
                ?: Account(nextId(), req.phone, "", START_CREDITS, false, Instant.now().toString()).also { accounts[it.id] = it }
        }
        req.name?.trim()?.takeIf { it.isNotEmpty() }?.let { account.name = it }
        val token = UUID.randomUUID().toString()
        tokens[token] = account.id
        return AuthResponse(token, account.user())
    }

    private fun ApplicationCall.token() = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()

    private fun ApplicationCall.account(): Account =
        token()?.let { tokens[it] }?.let { accounts[it] }
            ?: throw Fail(HttpStatusCode.Unauthorized, "Invalid or missing token: please log in again")

    // ---- Uploads and jobs --------------------------------------------------

    private suspend fun upload(call: ApplicationCall): UploadResponse {
        var bytes: ByteArray? = null
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file") bytes = part.provider().toByteArray()
            part.dispose()
        }
        val file = bytes ?: throw Fail(HttpStatusCode.BadRequest, "Missing file part")
        val info = Renderer.probe(file) ?: throw Fail(HttpStatusCode.BadRequest, "The file is not an image")
        val url = "/media/uploads/${nextId()}.${info.extension}"
        media[url] = file
        return UploadResponse(url, info.width, info.height)
    }

    private fun createJob(account: Account, req: JobReq): JobResponse {
        val template = catalog.templates.find { it.slug == req.template } ?: throw Fail(HttpStatusCode.NotFound, "Template not found")
        val inputs = req.inputs.map { if (it.startsWith("http")) URI(it).path else it }
        if (inputs.any { !it.startsWith("/media/uploads/") || !media.containsKey(it) }) throw Fail(HttpStatusCode.BadRequest, "Unknown upload")
        if (inputs.size != template.photos) throw Fail(HttpStatusCode.BadRequest, "This template needs ${template.photos} photo(s)")
        val job = synchronized(this) {
            if (account.credits < template.credits) {
                throw Fail(HttpStatusCode.PaymentRequired, "Not enough credits: ${template.credits} needed, you have ${account.credits}")
            }
            account.credits -= template.credits
            Job(nextId(), template.slug, if (template.isVideo) "video" else "image", "queued", thumb = inputs[0],
                credits = template.credits, created_at = Instant.now().toString())
        }
        jobs[job.id] = account.id to job
        scope.launch { render(account, job, media.getValue(inputs[0])) }
        return JobResponse(job, account.credits)
    }

    /** Moves a job through queued, processing and done (or failed, with the credits given back). */
    private suspend fun render(account: Account, job: Job, input: ByteArray) {
        val started = System.currentTimeMillis()
        delay(stepMillis)
        jobs[job.id] = account.id to job.copy(status = "processing")
        delay(stepMillis)
        val video = job.kind == "video"
        val result = if (failRenders) null else Renderer.render(input, video)
        jobs[job.id] = account.id to if (result == null) {
            synchronized(this) { account.credits += job.credits }
            job.copy(status = "failed", error = "Render failed: the photo could not be processed")
        } else {
            val url = "/media/results/${job.id}.${if (video) "gif" else "jpg"}"
            media[url] = result
            job.copy(status = "done", result = url, duration_ms = (System.currentTimeMillis() - started).toInt())
        }
    }

    // ---- Wallet ------------------------------------------------------------

    private fun purchase(account: Account, req: PurchaseReq): PurchaseResponse {
        val pack = shop.packs.find { it.code == req.pack } ?: throw Fail(HttpStatusCode.NotFound, "Unknown pack")
        if (pack.code == "trial" && account.trialUsed) throw Fail(HttpStatusCode.BadRequest, "The trial pack can be bought only once")
        // Billing stand-in: nothing is charged; unpaid unless a test marked the payment paid.
        if (!paymentsPaid) throw Fail(HttpStatusCode.PaymentRequired, "Payment not completed")
        synchronized(this) {
            account.credits += pack.credits
            if (pack.code == "trial") account.trialUsed = true
        }
        return PurchaseResponse(true, account.credits, pack.credits, account.user())
    }

    // ---- JSON --------------------------------------------------------------

    private suspend inline fun <reified T> ApplicationCall.reply(value: T) =
        respondText(json.encodeToString(value), ContentType.Application.Json)

    private suspend inline fun <reified T> ApplicationCall.body(): T =
        runCatching { json.decodeFromString<T>(receiveText()) }.getOrElse { throw Fail(HttpStatusCode.BadRequest, "Bad request body") }

    private fun contentTypeOf(name: String) = when (name.substringAfterLast('.')) {
        "png" -> ContentType.Image.PNG
        "gif" -> ContentType.Image.GIF
        else -> ContentType.Image.JPEG
    }

    companion object {
        const val START_CREDITS = 10
        const val OTP_TTL = 300
    }
}

/** Starts the stand-in server: -Dport (default 8088), -Ddemo=true for demo_mode. */
fun main() {
    val server = StubServer(System.getProperty("port", "8088").toInt(), System.getProperty("demo").toBoolean())
    println("Stand-in server on http://127.0.0.1:${server.port}")
    server.start(wait = true)
}

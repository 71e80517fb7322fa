/*
 * Drives the whole app's screen flow and server calls through one UiState value that Compose
 * observes. Boot reads stored preferences and chooses onboarding, login or home. A signed-in boot
 * then restores the session and loads the catalog. Each section launches coroutines in
 * viewModelScope that call Api and copy the results into state. A private back stack records
 * screens to return to, and generate and openResult push onto it directly. At most one polling
 * coroutine watches a generation job, and opening a template, generating, logging out or starting
 * over cancels it.
 */
package com.ixdetec.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixdetec.app.data.Api
import com.ixdetec.app.data.ApiException
import com.ixdetec.app.data.Prefs
import com.ixdetec.app.data.Template
import com.ixdetec.app.util.compressJpeg
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One ViewModel for the whole app. Holds the screen state +
 * a tiny back stack. Exceptions become user-friendly toasts.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)
    /**
     * Its baseUrl and token are changed by boot, verifyOtp, logout and saveServer, and later calls
     * use those values.
     */
    private val api = Api()

    /**
     * Every change replaces the whole value through copy, so each coroutine's write is based on
     * the state current at that moment.
     */
    var state by mutableStateOf(UiState())
        private set

    /**
     * go pushes the current screen here and back pops it, so the top entry is the screen to return
     * to.
     */
    private val backStack = ArrayDeque<Screen>()
    /**
     * Holds the only job-polling coroutine; watchJob cancels the previous one before starting
     * another.
     */
    private var pollJob: Job? = null
    // The template of each upload still in flight, so that addPhoto counts those photos too.
    private val pendingUploads = mutableListOf<Template>()

    /**
     * Boot runs on construction, so until its coroutine picks a screen the UI shows UiState's
     * default.
     */
    init { boot() }

    // ---- Boot ------------------------------------------------------------

    private fun boot() {
        viewModelScope.launch {
            // restore server url + saved token
            prefs.baseUrl()?.takeIf { it.isNotBlank() }?.let { api.baseUrl = it }
            // A null token here is what sends a returning user to Login further down.
            api.token = prefs.token()
            state = state.copy(serverUrl = api.baseUrl)

            val onboarded = prefs.onboarded()
            // Onboarding is checked before the token, so a device that never finished onboarding
            // sees it even with a saved token.
            if (!onboarded) {
                state = state.copy(screen = Screen.Onboarding)
                return@launch
            }
            if (api.token == null) {
                state = state.copy(screen = Screen.Login)
                return@launch
            }
            // Home is shown before me() answers; signedIn stays false until restoreSession
            // succeeds.
            state = state.copy(screen = Screen.Home)
            restoreSession()
        }
    }

    /**
     * Only a server error whose message mentions the token signs the user out; other failures fall
     * through to the catalog and user reloads.
     */
    private suspend fun restoreSession() {
        try {
            val me = api.me()
            state = state.copy(user = me.user, demo = me.demo_mode, signedIn = true)
        } catch (e: ApiException) {
            // token rejected by server -> back to login
            if (e.message?.contains("token") == true) {
                // Both copies are cleared so the next boot also lands on Login.
                prefs.saveToken(null); api.token = null
                state = state.copy(screen = Screen.Login, signedIn = false)
                return
            }
            // other errors: keep session but keep going with catalog fetch
        } catch (_: Exception) { /* offline at boot: keep session, try later */ }
        // Reached after success and after any error that is not a token rejection.
        loadCatalog()
        refreshUser()
    }

    fun loadCatalog() {
        viewModelScope.launch {
            try {
                val c = api.catalog()
                // demo is written by both catalog and me(); whichever response arrives last
                // wins.
                state = state.copy(catalog = c, demo = c.demo_mode)
            } catch (e: Exception) { toast(friendly(e)) }
        }
    }

    // ---- Errors / navigation --------------------------------------------

    private fun friendly(e: Exception): String = when (e) {
        is ApiException -> e.message ?: "kuch galat hua"
        else -> "server se connect nahi ho paya — internet ya server URL check karein"
    }

    fun go(screen: Screen) {
        // Asking for the current screen is a no-op, so repeated taps add no duplicate entries.
        if (state.screen == screen) return
        backStack.addLast(state.screen)
        state = state.copy(screen = screen)
    }
    /**
     * Returns false and leaves state untouched when nothing is left to pop.
     */
    fun back(): Boolean {
        val prev = backStack.removeLastOrNull() ?: return false
        state = state.copy(screen = prev); return true
    }
    fun clearBackStack() { backStack.clear() }
    fun toast(message: String) { state = state.copy(message = message) }
    fun clearMessage() { state = state.copy(message = null) }

    // ---- Auth ------------------------------------------------------------

    fun finishOnboarding() {
        viewModelScope.launch {
            prefs.setOnboarded()
            // The flag is saved before switching screens, so a restart after this point skips
            // onboarding.
            state = state.copy(screen = Screen.Login)
        }
    }

    fun requestOtp(phone: String) {
        viewModelScope.launch {
            state = state.copy(busy = true)
            try {
                val r = api.requestOtp(phone)
                // devCode is kept in state as well as shown in the toast.
                state = state.copy(busy = false, otpSent = true, devCode = r.devCode)
                if (r.devCode != null) toast("Demo OTP: ${r.devCode}") else toast("OTP bheja gaya")
            } catch (e: Exception) { state = state.copy(busy = false); toast(friendly(e)) }
        }
    }

    /**
     * Returns the login form to the phone step without calling the server.
     */
    fun resetOtp() { state = state.copy(otpSent = false, devCode = null) }

    fun verifyOtp(phone: String, code: String, name: String) {
        viewModelScope.launch {
            state = state.copy(busy = true)
            try {
                val r = api.verifyOtp(phone, code, name)
                // The token is set on api first, so the loadCatalog and refreshWallet calls below
                // run with it.
                api.token = r.token; prefs.saveToken(r.token); prefs.setOnboarded()
                state = state.copy(
                    user = r.user, busy = false, otpSent = false, devCode = null,
                    screen = Screen.Home, signedIn = true,
                )
                // Dropping the login and onboarding entries keeps back from returning to them once
                // signed in.
                clearBackStack()
                loadCatalog()
                refreshWallet()
            } catch (e: Exception) { state = state.copy(busy = false); toast(friendly(e)) }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // A failed server logout is ignored, so the local sign-out always goes ahead.
            runCatching { api.logout() }
            prefs.saveToken(null); api.token = null
            pollJob?.cancel()
            clearBackStack()
            // A fresh UiState drops user, catalog, wallet and job data, and only the server URL is
            // carried over.
            state = UiState(screen = Screen.Login, serverUrl = api.baseUrl)
        }
    }

    fun refreshUser() {
        viewModelScope.launch {
            // Failures are silent here, unlike updateName, which reports them.
            runCatching { api.me() }.onSuccess {
                state = state.copy(user = it.user, demo = it.demo_mode)
            }
        }
    }

    fun updateName(name: String) {
        viewModelScope.launch {
            runCatching { api.updateName(name) }.onSuccess {
                state = state.copy(user = it.user); toast("Naam update ho gaya")
            }.onFailure { toast(friendly(it as Exception)) }
        }
    }

    // ---- Home / catalog ---------------------------------------------------

    fun selectCategory(slug: String) { state = state.copy(category = slug) }

    // ---- Template + photos + generate ------------------------------------

    fun openTemplate(template: Template) {
        pollJob?.cancel()
        // Photos and job belong to one template, so they are cleared before any new ones are
        // added.
        state = state.copy(template = template, photos = emptyList(), job = null)
        go(Screen.Template)
    }

    fun addPhoto(uri: Uri) {
        val t = state.template ?: return
        // Uploads still in flight count against the limit. For example, with t.photos = 2, one
        // finished photo plus one pending upload gives 1 + 1 >= 2, so a third pick is refused.
        if (state.photos.size + pendingUploads.count { it == t } >= t.photos) {
            toast("Is template ke liye ${t.photos} photo kaafi hai"); return
        }
        // Recorded before the coroutine starts, so a quick second pick already sees this upload.
        pendingUploads += t
        viewModelScope.launch {
            state = state.copy(uploading = true)
            try {
                val bytes = compressJpeg(getApplication(), uri)
                val up = api.upload(bytes)
                // Keeps the local URI for display and the server URL, which is the only part sent
                // to createJob; dropped when another template has been opened meanwhile.
                state = state.copy(
                    photos = if (state.template == t) state.photos + Photo(uri.toString(), up.url) else state.photos,
                    uploading = false,
                )
            } catch (e: Exception) {
                // A failed upload adds no photo, and the finally block below releases its slot
                // either way.
                state = state.copy(uploading = false); toast(friendly(e))
            } finally { pendingUploads -= t }
        }
    }

    fun removePhoto(index: Int) {
        // index must be a valid position in photos.
        val list = state.photos.toMutableList().apply { removeAt(index) }
        state = state.copy(photos = list)
    }

    fun generate() {
        val t = state.template ?: return
        // addPhoto stops at t.photos, so this only refuses a selection that is still short.
        if (state.photos.size < t.photos) {
            toast("Pehle ${t.photos} photo add karein"); return
        }
        // The busy flag is shared with OTP and purchase calls, so a second tap while a request
        // runs does nothing.
        if (state.busy) return
        viewModelScope.launch {
            state = state.copy(busy = true, job = null)
            try {
                val refs = state.photos.map { it.remote }
                val created = api.createJob(t.slug, refs)
                // If the response has no credits the old count is kept; with no user loaded, user
                // stays null.
                val newUser = state.user?.let { u ->
                    u.copy(credits = created.credits ?: u.credits)
                }
                state = state.copy(
                    user = newUser, job = created.job, busy = false,
                    screen = Screen.Job,
                )
                // The screen was switched in the copy above, so Template is pushed by hand; back
                // from the job screen returns to it.
                backStack.addLast(Screen.Template)
                watchJob(created.job.id)
            } catch (e: Exception) {
                state = state.copy(busy = false); toast(friendly(e))
            }
        }
    }

    private fun watchJob(id: Int) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var polls = 0
            while (isActive) {
                // The wait comes first, so the first status request is about 1.2 seconds after the
                // job is created.
                delay(1200)
                polls++
                try {
                    val job = api.job(id).job
                    state = state.copy(job = job)
                    when {
                        job.isDone -> {
                            state = state.copy(screen = Screen.Result); refreshUser(); break
                        }
                        // A failed job stays on the job screen, where retryJob can start it again.
                        job.isFailed -> { refreshUser(); break }
                    }
                } catch (e: Exception) {
                    // transient network error: keep trying for a while
                    if (polls > 3) { toast(friendly(e)); break }
                }
                // 300 rounds × 1.2 s is 360 s, plus request time.
                if (polls > 300) break  // ~6 min safety net
            }
        }
    }

    fun retryJob() {
        val job = state.job ?: return
        // Only a job reported as failed can be retried; the current photos are sent again.
        if (job.status != "failed") return
        // Pops the Template that generate() pushed under the job screen; it pushes it again.
        backStack.removeLastOrNull()
        // If generate then returns early, for example while busy, the user is left on the template
        // screen.
        state = state.copy(screen = Screen.Template, job = null)
        generate()
    }

    fun startOver() {
        pollJob?.cancel()
        // Home becomes a fresh root with nothing to go back to.
        clearBackStack()
        state = state.copy(
            screen = Screen.Home, template = null,
            photos = emptyList(), job = null,
        )
    }

    // ---- Wallet -----------------------------------------------------------

    fun refreshWallet() {
        viewModelScope.launch {
            runCatching { api.wallet() }.onSuccess {
                // The wallet's credit count overwrites the one on the loaded user.
                state = state.copy(
                    wallet = it,
                    user = state.user?.copy(credits = it.credits),
                )
            }
        }
    }

    fun buyPack(code: String) {
        if (state.busy) return
        viewModelScope.launch {
            state = state.copy(busy = true)
            try {
                val r = api.purchase(code)
                // A full user from the server is preferred; otherwise only the credits of the
                // loaded user are patched.
                state = state.copy(
                    user = r.user ?: state.user?.copy(credits = r.credits),
                    busy = false,
                )
                toast("${r.added} credits add ho gaye")
                // Reloads the wallet so its data matches the purchase.
                refreshWallet()
            } catch (e: Exception) { state = state.copy(busy = false); toast(friendly(e)) }
        }
    }

    // ---- Creations ---------------------------------------------------------

    fun loadCreations() {
        viewModelScope.launch {
            // Failures are silent and leave the previous list in place.
            runCatching { api.jobs() }.onSuccess { state = state.copy(jobs = it.jobs) }
        }
    }

    fun openResult(job: com.ixdetec.app.data.Job) {
        state = state.copy(job = job, screen = Screen.Result)
        // Creations is pushed rather than the current screen, so back from this result always
        // returns to the creations list.
        backStack.addLast(Screen.Creations)
    }

    // ---- Server settings ---------------------------------------------------

    fun saveServer(url: String) {
        val clean = url.trim().trimEnd('/').let {
            if (it.isBlank()) "" else if (it.startsWith("http")) it else "http://$it"
        }
        if (clean.isBlank()) { toast("Server URL blank nahi ho sakta"); return }
        viewModelScope.launch {
            // The URL is set on api before the reloads below so they go to the new server.
            api.baseUrl = clean
            prefs.saveBaseUrl(clean)
            state = state.copy(serverUrl = clean)
            loadCatalog()
            refreshUser()
            toast("Server set: $clean")
        }
    }
}

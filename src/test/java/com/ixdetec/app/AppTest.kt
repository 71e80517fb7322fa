/*
 * Base class for the Robolectric UI tests. Each test gets its own StubServer, writes the settings
 * an earlier run would have left, launches MainActivity and drives it through the Compose test
 * rule. The stub answers on its own threads while the UI runs on Robolectric's paused main looper.
 * So waitFor keeps advancing the looper clock, with short real sleeps, until a condition on the UI
 * or the AppViewModel holds. The usual order is prefs, then launch, then taps and waits; home and
 * generateDone chain these into common starting points.
 */
package com.ixdetec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixdetec.app.data.Api
import com.ixdetec.app.data.Prefs
import com.ixdetec.app.data.store
import com.ixdetec.stub.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity under Robolectric, talking to the stand-in server through the app's own server setting. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: under Robolectric a text field in a Dialog never settles on wider screens.
@Config(qualifiers = "w320dp-h1600dp")
abstract class AppTest {
    /**
     * Order 0 makes the factory reset wrap the compose rule and every activity the test starts.
     */
    @get:Rule(order = 0) val resetViewModelFactory = ResetViewModelFactoryRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so every test starts its own stub, which closeAll
     * stops again.
     */
    val stub: StubServer = StubServer(stepMillis = 200).start()
    val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    private var picks = 0

    @After fun closeAll() { scenario?.close(); stub.stop() }

    /** Settings as an earlier run left them: the stub's URL, and what the test gives. */
    fun prefs(onboarded: Boolean = true, token: String? = null, url: String = stub.url) = runBlocking {
        // The store is cleared first, so nothing from an earlier test survives beyond what is
        // written here.
        context.store.edit { it.clear() }
        Prefs(context).run { saveBaseUrl(url); if (onboarded) setOnboarded(); saveToken(token) }
    }

    /** Starts MainActivity (closing one already running) and waits out the splash. */
    fun launch() {
        // Closing first means every launch builds a fresh activity and view model, which read the
        // settings just written.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor { vm.state.screen != Screen.Splash }
    }

    /**
     * Looked up again on every use through onActivity, so after a relaunch it returns the new
     * activity's view model. launch must have run first.
     */
    val vm: AppViewModel get() {
        var vm: AppViewModel? = null
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }

    val activity: Activity get() {
        var a: Activity? = null
        scenario!!.onActivity { a = it }
        return a!!
    }

    /** A token that the stub issued, through its OTP sign-in. */
    fun token(): String = runBlocking {
        val api = Api().apply { baseUrl = stub.url }
        // The stub's OTP request returns its code in devCode, which goes straight back into
        // verifyOtp.
        api.verifyOtp("9876543210", api.requestOtp("9876543210").devCode!!, "Asha").token
    }

    /** Signed in with a stub token: Home with the catalog loaded; returns the token. */
    fun home(): String = token().also {
        prefs(token = it)
        launch()
        waitText("Royal Portrait")
    }

    /** From Home: a job of the one-photo [template] made and followed to its Result. */
    fun generateDone(template: String = "Royal Portrait") {
        tap(template)
        pickPhoto()
        tap("Generate")
        waitFor { vm.state.screen == Screen.Result }
    }

    /** Runs the main looper's clock and the network until [done] holds. */
    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The timeout runs on real time. Each round advances the looper clock by 100 ms, then
        // sleeps 10 ms so the stub's threads can answer.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; state: ${scenario?.let { vm.state }}" }
            // Under the compose test, a composition coroutine resumes off the main thread (Save's
            // toast): hand its state writes on to the recomposer.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, substring: Boolean = false) = waitFor { shown(text, substring) }

    fun tap(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text, substring)[0].performClick()

    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Taps a photo slot and answers the photo picker with a small image. */
    fun pickPhoto(slot: SemanticsMatcher = hasText("Photo 1")) {
        // The counter makes every URI new, because a registered ByteArrayInputStream is used up
        // after one read.
        val uri = Uri.parse("content://media/picked/${++picks}")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        val before = vm.state.photos.size
        // The message is cleared so an old toast can't end the wait. The wait ends when an upload
        // finishes with a changed photo count, or when any message appears, such as a refusal.
        vm.clearMessage()
        compose.onAllNodes(slot)[0].performClick()
        val shadow = shadowOf(activity)
        // The slot tap must have started an activity for result. The shadow returns OK to it, with
        // the registered URI as the picked image.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { !vm.state.uploading && vm.state.photos.size != before || vm.state.message != null }
    }
}

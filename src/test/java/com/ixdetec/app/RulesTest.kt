/*
 * Checks the rules that the user journeys rest on: back-stack handling, server URL cleaning, toast
 * expiry, offline start-up, photo limits, job polling failures and failed jobs. Like JobsTest it
 * drives MainActivity against the StubServer. It also calls AppViewModel methods directly and
 * changes the stub mid-test to reach the error paths.
 */
package com.ixdetec.app

import android.os.SystemClock
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import com.ixdetec.app.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    @Test fun backStack_currentScreenPushesNothing_jobScreenBacksToTemplate_thenHome_thenLeaves() {
        home()
        // Tapping Home while already on Home must push nothing, or the back presses below would
        // meet Home twice.
        tap("Home")
        // A long step keeps the job unfinished, so the app stays on the Job screen while back is
        // pressed.
        stub.stepMillis = 60_000
        tap("Royal Portrait")
        pickPhoto()
        tap("Generate")
        waitFor { vm.state.screen == Screen.Job }
        back()
        waitFor { vm.state.screen == Screen.Template }
        back()
        waitFor { vm.state.screen == Screen.Home }
        val activity = activity
        back()
        assertTrue(activity.isFinishing)
    }

    @Test fun saveServer_keepsAGivenScheme_trimsSpacesAndSlashes() {
        prefs(url = "http://127.0.0.1:9")
        launch()
        // The view model is called directly with spaces and doubled trailing slashes. Both the
        // state and the stored URL come out as the bare stub URL.
        vm.saveServer("  ${stub.url}//  ")
        waitFor { vm.state.catalog != null }
        assertEquals(stub.url, vm.state.serverUrl)
        assertEquals(stub.url, runBlocking { Prefs(context).baseUrl() })
    }

    @Test fun toast_clearsItselfAfterAWhile() {
        prefs()
        launch()
        vm.toast("Hello")
        waitText("Hello")
        // Advances the compose clock by 3 s, then waits for the toast to go and the message to be
        // cleared.
        compose.mainClock.advanceTimeBy(3_000)
        waitFor { !shown("Hello") }
        assertEquals(null, vm.state.message)
    }

    @Test fun boot_offlineKeepsTheSavedSession() {
        val token = token()
        // The URL reaches no server, so start-up ends with a message, yet the saved token keeps
        // the user on Home.
        prefs(token = token, url = "http://127.0.0.1:9")
        launch()
        waitFor { vm.state.message != null }
        assertEquals(Screen.Home, vm.state.screen)
        assertEquals(token, runBlocking { Prefs(context).token() })
    }

    @Test fun addPhoto_pastTheTemplatesCount_toastsAndKeepsThePhotos() {
        home()
        tap("Royal Portrait")
        pickPhoto()
        // The filled slot is a clickable node with a clickable child. Tapping it picks a second
        // photo for a one-photo template, which is refused.
        pickPhoto(hasClickAction() and hasAnyChild(hasClickAction()))
        waitText("Is template ke liye 1 photo kaafi hai")
        assertEquals(1, vm.state.photos.size)
    }

    @Test fun jobPoller_toleratesThreeFailedPolls_thenToastsAndStops() {
        home()
        stub.stepMillis = 60_000
        tap("Royal Portrait")
        pickPhoto()
        tap("Generate")
        waitFor { vm.state.screen == Screen.Job }
        // Stopping the stub makes every later poll fail. SystemClock follows the looper clock that
        // waitFor advances, so the elapsed time is simulated, and the toast must not come before 4
        // × 1200 ms of it.
        stub.stop()
        vm.clearMessage()
        val start = SystemClock.uptimeMillis()
        waitFor { vm.state.message != null }
        assertTrue(SystemClock.uptimeMillis() - start >= 4 * 1200)
        assertTrue(vm.state.message!!.startsWith("server se connect nahi ho paya"))
        // Polling stops, and the job keeps the last status it received.
        assertEquals("queued", vm.state.job?.status)
    }

    @Test fun failedJob_givesCreditsBack_tryAgainRetries_retryIgnoredOnceDone() {
        stub.failRenders = true
        home()
        tap("Royal Portrait")
        pickPhoto()
        tap("Generate")
        waitText("Try again")
        waitText("Render failed: the photo could not be processed")
        // The failed render gives the credits back, returning the balance to the starting 10.
        waitFor { vm.state.user?.credits == 10 }
        stub.failRenders = false
        tap("Try again")
        waitFor { vm.state.screen == Screen.Result }
        val done = vm.state.job
        // retryJob on a finished job changes neither the screen nor the job.
        vm.retryJob()
        assertEquals(Screen.Result, vm.state.screen)
        assertEquals(done, vm.state.job)
    }
}

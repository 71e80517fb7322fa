/*
 * End-to-end checks of the app's user journeys against the StubServer, one test per journey:
 * start-up routing, onboarding, the server setting, OTP sign-in, Home, photo picking, generating,
 * results, the wallet, creations, profile and navigation. Each test sets up saved state with
 * AppTest's prefs or home, acts through taps, typing and back presses, then checks what is shown.
 * It also checks AppViewModel state and what Prefs or the stub stored. Stub switches such as
 * demoMode and paymentsPaid steer the server's answers before or during a test.
 */
package com.ixdetec.app

import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixdetec.app.data.Api
import com.ixdetec.app.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job of shared/PROJECT.md, driven as a user does. */
class JobsTest : AppTest() {
    /**
     * The text field inside a dialog, used by both the server and name dialogs; onNode fails if
     * more than one node matches.
     */
    private val dialogField get() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    @Test fun start_opensOnboardingLoginOrHomeFromWhatIsSaved() {
        prefs(onboarded = false)
        launch()
        waitText("Turn your photos\ninto AI memories")
        prefs()
        launch()
        waitText("Welcome to Ixdetec")
        prefs(token = token())
        launch()
        waitText("Royal Portrait")
        // 10 is a fresh stub account's balance, shown in the credits pill.
        waitText("10")
        // A token the stub never issued sends the user back to Login, and the saved token is
        // cleared rather than kept.
        prefs(token = "a-token-the-server-never-issued")
        launch()
        waitText("Welcome to Ixdetec")
        assertEquals(null, runBlocking { Prefs(context).token() })
    }

    @Test fun onboarding_nextToGetStartedOrSkip_opensLoginAndIsRemembered() {
        prefs(onboarded = false)
        launch()
        // Two Next taps reach the last page, whose button reads Get started.
        tap("Next")
        tap("Next")
        waitText("Credits, no surprises")
        tap("Get started")
        waitText("Welcome to Ixdetec")
        prefs(onboarded = false)
        launch()
        tap("Skip")
        waitText("Welcome to Ixdetec")
        // Relaunching with the same settings still opens Login, so Skip was saved as onboarded.
        launch()
        waitText("Welcome to Ixdetec")
    }

    @Test fun serverSetting_savesTheUrlCleaned_reloadsCatalog_refusesBlank() {
        // The first URL reaches no working server, so the catalog only loads once the stub's URL
        // is saved.
        prefs(url = "http://127.0.0.1:9")
        launch()
        tap("127.0.0.1:9")
        dialogField.performTextReplacement(stub.url.removePrefix("http://") + "/")
        tap("Save")
        waitText("Server set: ${stub.url}")
        assertEquals(stub.url, runBlocking { Prefs(context).baseUrl() })
        waitFor { vm.state.catalog != null }
        tap(stub.url.removePrefix("http://"))
        // Spaces alone count as blank, so saving is refused with a toast.
        dialogField.performTextReplacement("  ")
        tap("Save")
        waitText("Server URL blank nahi ho sakta")
    }

    @Test fun otpLogin_wrongCodeShowsServerMessage_backToNumber_thenVerifyOpensHome() {
        prefs()
        launch()
        compose.onNode(hasSetTextAction()).performTextInput("9876543210")
        tap("Send OTP")
        waitFor { vm.state.devCode != null }
        waitText(vm.state.devCode!!)
        // One more than the real code, wrapped within six digits, is always wrong; "999999"
        // becomes "000000".
        val wrong = "%06d".format((vm.state.devCode!!.toInt() + 1) % 1_000_000)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(wrong)
        tap("Verify & continue")
        waitText("Wrong or expired OTP")
        tap("Wapas jayein", substring = true)
        waitFor { !vm.state.otpSent }
        tap("Send OTP")
        waitFor { vm.state.devCode != null }
        // After going back, the first field takes the new code and the second the name, both
        // before verifying.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(vm.state.devCode!!)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Meera")
        tap("Verify & continue")
        waitText("Royal Portrait")
        assertEquals("Meera", vm.state.user?.name)
    }

    @Test fun home_showsTemplates_chipFilters_creditsPillOpensWallet_demoBadge() {
        stub.demoMode = true
        home()
        assertTrue(shown("Golden Hour") && shown("Bhangra Beat") && shown("DEMO"))
        // The Dance videos chip filters the list: Golden Hour goes, while Bhangra Beat and Wedding
        // Reel stay.
        tap("Dance videos")
        waitFor { !shown("Golden Hour") }
        assertTrue(shown("Bhangra Beat") && shown("Wedding Reel"))
        compose.onNodeWithContentDescription("Credits").performClick()
        waitText("YOUR BALANCE")
    }

    @Test fun templatePhotos_pickUploadsIntoSlot_removeEmptiesIt_tooFewAnswersWithToast() {
        home()
        tap("Couple Frame")
        pickPhoto()
        // The upload stores the server's path for the photo, and the filled slot no longer shows
        // its placeholder text.
        assertTrue(vm.state.photos.single().remote.startsWith("/media/uploads/"))
        assertFalse(shown("Photo 1"))
        tap("Generate")
        // Couple Frame needs two photos, so Generate with one answers with a toast instead of
        // starting a job.
        waitText("Pehle 2 photo add karein")
        // The remove control is the clickable node nested inside the clickable filled slot.
        compose.onNode(hasClickAction() and hasParent(hasClickAction())).performClick()
        waitText("Photo 1")
        assertEquals(0, vm.state.photos.size)
    }

    @Test fun generate_takesCreditsAndFollowsJobToResult_tooFewCreditsAnswersServerMessage() {
        home()
        tap("Wedding Reel")
        pickPhoto()
        pickPhoto(hasText("Photo 2"))
        tap("Generate")
        // Wedding Reel costs more than the balance of 10, so the server's refusal is shown word
        // for word.
        waitText("Not enough credits: 12 needed, you have 10")
        back()
        tap("Royal Portrait")
        pickPhoto()
        tap("Generate")
        waitFor { vm.state.screen == Screen.Job }
        // Credits are taken as soon as the job starts: 10 minus the template's cost leaves 8.
        assertEquals(8, vm.state.user?.credits)
        waitFor { vm.state.screen == Screen.Result }
        waitText("Your AI memory")
    }

    @Test fun result_saveAddsToGallery_shareStartsChooser_createAnotherReturnsHome() {
        home()
        generateDone()
        tap("Save")
        waitText("Gallery me save ho gaya")
        val inserts = shadowOf(activity.contentResolver).insertStatements
        // Exactly one MediaStore insert, into the images collection and with a JPEG type.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.single().uri)
        assertEquals("image/jpeg", inserts.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        tap("Share")
        waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT. Its JPEG type shows the file
        // itself was shared; a text/plain type would have meant only the link went.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        tap("Create another")
        waitText("Royal Portrait")
        assertEquals(Screen.Home, vm.state.screen)
    }

    @Test fun wallet_buyingIsUnpaidUntilTheTestMarksItPaid_thenCreditsAreAdded() {
        home()
        tap("Credits")
        waitText("₹5 trial pack")
        tap("Starter")
        // Buying before the stub marks payments paid leaves the balance at 10. After paymentsPaid,
        // Claim adds the pending 40 and the trial pack leaves the list. A new Starter purchase
        // then adds 50: 10 + 40 + 50 = 100.
        waitText("Payment not completed")
        assertEquals(10, vm.state.user?.credits)
        stub.paymentsPaid = true
        tap("Claim")
        waitText("40 credits add ho gaye")
        waitFor { !shown("₹5 trial pack") }
        tap("Starter")
        waitText("50 credits add ho gaye")
        waitText("100")
    }

    @Test fun creations_listFinishedJobWithBadge_opensItsResult_backReturns() {
        home()
        generateDone()
        tap("My AI")
        // The finished job is listed by the text royal-portrait with a Photo badge.
        waitText("royal-portrait")
        assertTrue(shown("Photo"))
        tap("royal-portrait")
        waitFor { vm.state.screen == Screen.Result }
        back()
        waitText("Aapki saari generations")
    }

    @Test fun profile_editNameIsShownAndStored_serverRowOpensDialog_logoutStaysLoggedOut() {
        val token = home()
        tap("Profile")
        waitText("Asha")
        compose.onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        dialogField.performTextReplacement("Ravi")
        tap("Save")
        waitText("Naam update ho gaya")
        waitText("Ravi")
        // The new name is read back from the server through a fresh Api holding the same token.
        assertEquals("Ravi", runBlocking { Api().apply { baseUrl = stub.url; this.token = token }.me().user.name })
        tap("Server")
        waitText("Server URL")
        tap("Cancel")
        tap("Log out")
        waitText("Welcome to Ixdetec")
        // Relaunching after logout still opens Login, so the token is gone from storage.
        launch()
        waitText("Welcome to Ixdetec")
    }

    @Test fun navigation_bottomBarReachesEachScreen_backFollowsStack_emptyStackLeaves() {
        home()
        tap("My AI")
        waitText("Aapki saari generations")
        tap("Credits")
        waitText("YOUR BALANCE")
        tap("Profile")
        waitText("Log out")
        tap("Home")
        waitText("Royal Portrait")
        // Each back press returns to the previous screen, in reverse order of the visits, down to
        // Home.
        for (screen in listOf(Screen.Profile, Screen.Wallet, Screen.Creations, Screen.Home)) {
            back()
            waitFor { vm.state.screen == screen }
        }
        // The activity is captured before the last back, so isFinishing is read from the very
        // activity that got the press.
        val activity = activity
        back()
        assertTrue(activity.isFinishing)
    }
}

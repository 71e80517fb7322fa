/*
 * Hosts the whole app in one activity that draws whichever composable the view model's current
 * screen names. Every screen reads the same view model and state snapshot, and calls back into the
 * view model to change screens or post messages. System back goes through the view model's own
 * back stack rather than the activity's. A toast overlay is drawn over every screen and clears its
 * message through the view model after a fixed delay.
 */
package com.ixdetec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetec.app.ui.CreationsScreen
import com.ixdetec.app.ui.HomeScreen
import com.ixdetec.app.ui.JobScreen
import com.ixdetec.app.ui.LoginScreen
import com.ixdetec.app.ui.OnboardingScreen
import com.ixdetec.app.ui.ProfileScreen
import com.ixdetec.app.ui.ResultScreen
import com.ixdetec.app.ui.TemplateScreen
import com.ixdetec.app.ui.WalletScreen
import com.ixdetec.app.ui.theme.IxdetecTheme
import com.ixdetec.app.ui.theme.background
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textMain
import kotlinx.coroutines.delay

/** The app's one activity: shows the screen that the view model's state names. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance and its navigation state survive
     * configuration changes such as rotation.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IxdetecTheme {
                val state = vm.state
                // System back follows the view model's back stack; an empty stack leaves the app.
                BackHandler { if (!vm.back()) finish() }
                // System-bar padding keeps every screen and the toast clear of the status and
                // navigation bars.
                Box(Modifier.fillMaxSize().background(background).systemBarsPadding()) {
                    // Each Screen value has its own branch here, so a new enum value needs a
                    // branch before it can be shown.
                    when (state.screen) {
                        Screen.Splash -> SplashScreen()
                        Screen.Onboarding -> OnboardingScreen(vm)
                        Screen.Login -> LoginScreen(vm, state)
                        Screen.Home -> HomeScreen(vm, state)
                        Screen.Template -> TemplateScreen(vm, state)
                        Screen.Job -> JobScreen(vm, state)
                        Screen.Result -> ResultScreen(vm, state)
                        Screen.Wallet -> WalletScreen(vm, state)
                        Screen.Creations -> CreationsScreen(vm, state)
                        Screen.Profile -> ProfileScreen(vm, state)
                    }
                    // Placed after the screen inside the same Box so it draws on top of whatever
                    // screen is showing.
                    ToastOverlay(vm, state.message)
                }
            }
        }
    }
}

/**
 * Shown while the state is Screen.Splash; it only centres a single large letter on the background.
 */
@Composable
private fun SplashScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("M", color = Color.White, fontSize = 40.sp)
    }
}

@Composable
private fun ToastOverlay(vm: AppViewModel, message: String?) {
    // The enter and exit slides move by half the toast's own height, so it rises in from just
    // below its resting place.
    AnimatedVisibility(
        visible = message != null,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 }
    ) {
        // Mesaj bir süre gösterildikten sonra otomatik temizlenir
        LaunchedEffect(message) {
            // The timer is keyed on the message, so a new message arriving while one is showing
            // restarts the full 2600 ms wait.
            delay(2600)
            vm.clearMessage()
        }
        // The 96 dp bottom padding lifts the toast above the lower part of the screen's content.
        Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
            Text(
                message ?: "",
                color = textMain,
                fontSize = 12.5.sp,
                modifier = Modifier.navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(surface2)
                    .padding(horizontal = 16.dp, vertical = 11.dp)
            )
        }
    }
}

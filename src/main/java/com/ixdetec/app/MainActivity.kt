package com.ixdetec.app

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
import com.ixdetec.app.ui.theme.Surface2
import com.ixdetec.app.ui.theme.TextMain
import kotlinx.coroutines.delay

@Composable
private fun SplashScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("M", color = Color.White, fontSize = 40.sp)
    }
}

@Composable
private fun ToastOverlay(vm: AppViewModel, message: String?) {
    AnimatedVisibility(
        visible = message != null,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 }
    ) {
        // Mesaj bir süre gösterildikten sonra otomatik temizlenir
        LaunchedEffect(message) {
            // LaunchedEffect is keyed on message, so a new message cancels this wait and restarts
            // the 2600 ms countdown.
            delay(2600)
            vm.clearMessage()
        }
        Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
            // Modifier order matters: clip comes before background so the fill is rounded. The
            // outer padding is the screen margin and the inner padding insets the text.
            Text(
                message ?: "",
                color = TextMain,
                fontSize = 12.5.sp,
                modifier = Modifier.navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Surface2)
                    .padding(horizontal = 16.dp, vertical = 11.dp)
            )
        }
    }
}

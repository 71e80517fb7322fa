/*
 * Shows a finished job's result. It builds the media URL from the server URL and the job's result,
 * then shows either a looping video player or an image loader, depending on the job kind and a
 * ".gif" suffix. Below the media, the Save and Share buttons run utility calls in a coroutine
 * scope tied to this composition, and the navigation buttons go through the view model. A local
 * `saving` flag disables the Save button and shows a spinner on it until the save coroutine
 * finishes.
 */
package com.ixdetec.app.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.Screen
import com.ixdetec.app.UiState
import com.ixdetec.app.ui.theme.accentSoft
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import com.ixdetec.app.util.saveToGallery
import com.ixdetec.app.util.shareResult
import kotlinx.coroutines.launch

@Composable
fun ResultScreen(vm: AppViewModel, state: UiState) {
    // When the state holds no job, the screen composes nothing at all.
    val job = state.job ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    val url = mediaUrl(state.serverUrl, job.result)
    // The suffix check ignores case, so a URL ending in "result.GIF" is also treated as a GIF.
    val isGif = url.endsWith(".gif", true)
    // GIF results are shown as images even for video jobs
    val isVideo = job.kind == "video" && !isGif

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(surface1)
                    .clickable {
                        vm.clearBackStack(); vm.go(Screen.Home)
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Home, null, Modifier.size(18.dp), tint = textMain) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Your AI memory", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(job.template, color = textDim, fontSize = 11.5.sp)
            }
            // Shows 0 when no user is loaded; tapping the pill opens the wallet screen.
            CreditsPill(state.user?.credits ?: 0) { vm.go(Screen.Wallet) }
        }

        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp)).background(surface1),
            contentAlignment = Alignment.Center,
        ) {
            when {
                // A blank URL shows a message instead of handing an empty model to the video or
                // image loader.
                url.isBlank() -> Text("Result load nahi hua", color = textDim, fontSize = 13.sp)
                isVideo -> VideoResult(url)
                else -> AsyncImage(
                    model = url, contentDescription = "Generated result",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ActionButton(
                "Save", Icons.Rounded.Download, Modifier.weight(1f), primary = true, loading = saving,
            ) {
                // Taps that arrive while a save is running are ignored here, and ActionButton also
                // turns off clicks while `loading` is true.
                if (!saving) {
                    saving = true
                    scope.launch {
                        // `saveToGallery` is called inside the launched coroutine, and its Boolean
                        // result picks which toast to show.
                        val ok = saveToGallery(ctx, url)
                        // The flag is cleared before the toast whatever `ok` is, so a failed save
                        // still brings the button back.
                        saving = false
                        vm.toast(if (ok) "Gallery me save ho gaya" else "Save nahi ho paya")
                    }
                }
            }
            ActionButton("Share", Icons.Rounded.Share, Modifier.weight(1f)) {
                // Share has no busy flag, unlike Save, so each tap launches its own coroutine.
                scope.launch { shareResult(ctx, url) }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ActionButton("Create another", Icons.Rounded.AutoAwesome, Modifier.weight(1f)) { vm.startOver() }
            ActionButton("My AI", Icons.Rounded.ArrowBack, Modifier.weight(1f)) {
                // Creations are requested first; then the back stack is cleared and the Creations
                // screen is shown.
                vm.loadCreations(); vm.clearBackStack(); vm.go(Screen.Creations)
            }
        }

        Text(
            "AI-generated content. Share responsibly aur doosron ki photo unki permission se hi use karein.",
            color = textDim.copy(alpha = 0.8f), fontSize = 10.sp, lineHeight = 14.sp,
            modifier = Modifier.padding(vertical = 14.dp),
        )
    }
}

/**
 * Draws a fixed-height rounded button. The primary style uses `brandBrush` with white content.
 * Other buttons use `surface2` with `accentSoft` icons and `textMain` labels.
 */
@Composable
private fun ActionButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .height(50.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(
                if (primary) brandBrush
                else Brush.linearGradient(listOf(surface2, surface2))
            )
            .clickable(enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Loading replaces the icon and label with a small white spinner, and the box keeps its
        // size because the height comes from the modifier.
        if (loading) CircularProgressIndicator(
            Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
        )
        else Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(17.dp), tint = if (primary) Color.White else accentSoft)
            Spacer(Modifier.width(7.dp))
            Text(
                label,
                color = if (primary) Color.White else textMain,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Hosts a platform VideoView inside Compose. The view is built once in `factory`, and `update`
 * runs again whenever this composable recomposes.
 */
@Composable
private fun VideoResult(url: String) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(Uri.parse(url))
                // Looping is set on the MediaPlayer only once it is prepared, and then playback
                // starts; before that point the view has nothing to play.
                setOnPreparedListener { p -> p.isLooping = true; start() }
            }
        },
        update = { v -> if (!v.isPlaying) runCatching { v.start() } },
    )
}

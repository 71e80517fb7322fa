/*
 * Renders the screen that lists the user's generation jobs. CreationsScreen asks the view model to
 * load the jobs once. It then builds a header, a two-column grid and the bottom navigation from
 * the UiState it receives. Each job becomes a CreationsCard, which resolves a preview URL through
 * mediaUrl, lays a darkening gradient and a status Badge over the image, and sends taps to
 * openResult. The file keeps no state of its own, so every value shown is read from state on each
 * recomposition.
 */
package com.ixdetec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.Screen
import com.ixdetec.app.UiState
import com.ixdetec.app.data.Job
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.accent2
import com.ixdetec.app.ui.theme.bad
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import com.ixdetec.app.ui.theme.warn

// ═══════════════════════════════════════════════════════════════════════
//  MY AI (Creations)
//
//  Two-column grid of the user's generation jobs. Each card previews the
//  job's result (or its thumbnail when the result is blank); only done
//  cards are clickable.
// ═══════════════════════════════════════════════════════════════════════
@Composable
fun CreationsScreen(vm: AppViewModel, state: UiState) {
    // Keyed on Unit, so loadCreations runs once when the screen enters composition rather than on
    // every recomposition. Until then the grid shows whatever state.jobs already holds.
    LaunchedEffect(Unit) { vm.loadCreations() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("My AI", color = textMain, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("Aapki saari generations", color = textDim, fontSize = 12.sp)
            }
            // With no user the pill shows 0 instead of disappearing, and tapping it navigates to
            // the Wallet screen.
            CreditsPill(state.user?.credits ?: 0) { vm.go(Screen.Wallet) }
        }

        // weight(1f) gives the grid only the height left between the header and BottomNav, which
        // keeps the navigation bar pinned at the bottom.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With no jobs, a single item spanning both columns holds the empty state, and the
            // items call below adds nothing.
            if (state.jobs.isEmpty()) {
                item(span = { GridItemSpan(2) }) { CreationsEmptyState(vm) }
            }
            // Keying by id keeps each card's composition state with its job when the list changes
            // order. A duplicate id makes the lazy grid throw.
            items(state.jobs, key = { it.id }) { job ->
                CreationsCard(job, state.serverUrl) { vm.openResult(job) }
            }
        }

        BottomNav(current = Screen.Creations) { vm.go(it) }
    }
}

@Composable
private fun CreationsCard(job: Job, baseUrl: String, onClick: () -> Unit) {
    // A blank result falls back to thumb. For example, a job with result "" and a thumb path
    // previews that thumb.
    val thumbUrl = mediaUrl(baseUrl, job.result.ifBlank { job.thumb })
    Column(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(surface1)
            .clickable(enabled = job.isDone, onClick = onClick),
    ) {
        Box(Modifier.fillMaxWidth().height(190.dp)) {
            // A blank URL gets a plain gradient placeholder instead of an image request.
            if (thumbUrl.isNotBlank()) {
                AsyncImage(
                    model = thumbUrl,
                    contentDescription = job.template,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(surface2, surface1))
                ))
            }
            // Transparent over the top 60% and darkening toward the bottom edge, so the caption
            // area below blends with the image.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                0.6f to Color.Transparent, 1f to Color(0xCC08060E)
            )))
            // Order decides the label. Failed is checked first, and any other non-done status
            // shows Queued only for "queued" and Rendering otherwise, unknown strings included.
            // Only done jobs reach the kind check, where anything other than "video" is labelled
            // Photo.
            when {
                job.status == "failed" -> Badge("Failed", bad)
                job.status != "done"    -> Badge(if (job.status == "queued") "Queued" else "Rendering", warn)
                job.kind == "video"     -> Badge("Video", accent2)
                else                    -> Badge("Photo", accent)
            }
        }
        Column(Modifier.padding(11.dp)) {
            Text(job.template, color = textMain, fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Done jobs show seconds computed from duration_ms and their credit cost, and every
            // other job shows its raw status string.
            Text(
                if (job.status == "done") "${job.duration_ms / 1000}s · ${job.credits} credits"
                else job.status,
                color = textDim, fontSize = 10.5.sp,
            )
        }
    }
}

/**
 * The first padding sits outside the clip and offsets the pill from the card corner, while the
 * second sits inside the background and spaces the content. RoundedCornerShape(50) means 50
 * percent corners, which gives a full pill.
 */
@Composable
private fun Badge(label: String, color: Color) = Row(
    Modifier
        .padding(9.dp)
        .clip(RoundedCornerShape(50))
        .background(Color(0xCC0B0A12))
        .padding(horizontal = 8.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Box(Modifier.size(5.dp).clip(CircleShape).background(color))
    Spacer(Modifier.width(5.dp))
    Text(label, color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
}

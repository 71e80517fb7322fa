/*
 * Draws the home screen from a UiState snapshot and routes taps to AppViewModel. HomeScreen stacks
 * a header row, a weighted two-column lazy grid and a bottom nav. The grid holds a full-width
 * Banner, category chips, a section header and the template cards, filtered by state.category.
 * Banner shows the first catalog template's cover under a dark overlay, or a plain gradient when
 * there is no template. No state is kept here: catalog, selected category, credits and the demo
 * flag all come from state.
 */
package com.ixdetec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.Screen
import com.ixdetec.app.UiState
import com.ixdetec.app.data.Template
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import com.ixdetec.app.ui.theme.warn

/** Home with gradient banner + AI template grid + bottom nav. */
@Composable
fun HomeScreen(vm: AppViewModel, state: UiState) {
    val cat = state.catalog
    // "all" is the sentinel that keeps every template. While the catalog is still null, orEmpty
    // gives an empty list rather than null.
    val templates = cat?.templates?.filter { state.category == "all" || it.category == state.category }.orEmpty()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // Header with credits
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(brandBrush),
                contentAlignment = Alignment.Center
            ) { Text("M", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp) }
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Ixdetec", color = textMain, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text("AI Memory Maker", color = textDim, fontSize = 10.5.sp)
            }
            // This weighted spacer takes the free width, so the DEMO badge and credits pill sit at
            // the right edge.
            Spacer(Modifier.weight(1f))
            // Shows 0 credits when no user is loaded.
            val credits = state.user?.credits ?: 0
            if (state.demo) {
                Text("DEMO", color = warn, fontSize = 9.5.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(6.dp))
                        .background(warn.copy(alpha = 0.14f)).padding(horizontal = 6.dp, vertical = 3.dp))
            }
            // Tapping the credits pill opens the Wallet screen.
            CreditsPill(credits) { vm.go(Screen.Wallet) }
        }

        // weight(1f) gives the grid only the height left after the header, so BottomNav below it
        // stays on screen however many cards there are.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A span of 2 stretches the banner, chips and section header across both columns; only
            // template cards take one column each.
            item(span = { GridItemSpan(2) }) {
                // Uses the first template of the unfiltered catalog, so the banner does not change
                // when the category changes. With no templates, the click does nothing.
                Banner(state, cat?.templates?.firstOrNull(), onClick = {
                    cat?.templates?.firstOrNull()?.let { vm.openTemplate(it) }
                })
            }
            item(span = { GridItemSpan(2) }) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The "All" chip stands for the "all" sentinel. Each other chip is marked
                    // selected when its slug equals state.category.
                    CategoryChip("All", state.category == "all") { vm.selectCategory("all") }
                    cat?.categories?.forEach { c ->
                        CategoryChip(c.title, state.category == c.slug) { vm.selectCategory(c.slug) }
                    }
                }
            }
            item(span = { GridItemSpan(2) }) {
                // The count is the filtered list's size. For example, 3 matching templates out of
                // 10 shows "3".
                SectionHeader(
                    title = "AI templates",
                    seeAll = "${templates.size}",
                    onSeeAll = { },
                )
            }
            // Before the catalog arrives, six placeholder cells fill the grid. The empty state
            // below is only possible after loading, so "loading" and "no results" never show
            // together.
            if (cat == null) {
                items(6) { Skeleton(280) }
            } else {
                // Cards are keyed by slug, so slugs must be unique within the filtered list, since
                // lazy grid keys may not repeat.
                items(templates.size, key = { templates[it].slug }) { i ->
                    val t = templates[i]
                    TemplateCard(t, state.serverUrl, onClick = { vm.openTemplate(t) })
                }
            }
            // Shown only when a catalog exists but the category filter leaves nothing.
            if (cat != null && templates.isEmpty()) {
                item(span = { GridItemSpan(2) }) {
                    EmptyState("✨", "No templates in this category yet")
                }
            }
        }

        // Going to Creations calls loadCreations before navigating. Every other destination just
        // navigates.
        BottomNav(Screen.Home, onNav = { s -> if (s == Screen.Creations) { vm.loadCreations(); vm.go(s) } else vm.go(s) })
    }
}

@Composable
private fun Banner(state: UiState, first: Template?, onClick: () -> Unit) {
    // clip comes before clickable, so the touch feedback is cut to the same rounded corners.
    Box(
        Modifier.fillMaxWidth().height(196.dp).clip(RoundedCornerShape(22.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Box children draw in order, so the cover goes first, then the overlay, then the text
        // column on top.
        if (first != null) {
            AsyncImage(mediaUrl(state.serverUrl, first.cover), null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
            // The overlay is most opaque on the left and fades to the right, keeping the
            // left-aligned text readable over any cover image.
            Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
                listOf(Color(0xE60B0A12), Color(0x990B0A12), Color(0x330B0A12))
            )))
        } else {
            // Without a template there is no cover, so a fixed gradient into accent fills the card
            // instead.
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(
                listOf(Color(0xFF3B1D6E), accent)
            )))
        }
        // The text block is padded 18dp and centred vertically within the 196dp card.
        Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.Center) {
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.14f))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(12.dp), tint = Color.White)
                Spacer(Modifier.width(5.dp))
                Text("AI MEMORY MAKER", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 9.5.sp)
            }
            Spacer(Modifier.height(8.dp))
            // A null catalog, a null banner or a blank banner all fall back to the default line.
            // For example, "  " hits ifBlank and "" hits it too. The text is limited to 76% of the
            // width and two lines, then ellipsised.
            Text(
                state.catalog?.banner?.ifBlank { "Turn your photos into AI memories" } ?: "Turn your photos into AI memories",
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 21.sp,
                lineHeight = 26.sp, modifier = Modifier.fillMaxWidth(0.76f),
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.height(32.dp).clip(RoundedCornerShape(50)).background(brandBrush).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { Text("Try now", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
        }
    }
}

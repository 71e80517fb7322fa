/*
 * Shows the detail page for the template in UiState, lets the user fill its photo slots and start
 * generation. The screen only reads state and sends taps to AppViewModel through back, addPhoto,
 * removePhoto and generate. A picked image goes from the system photo picker into addPhoto, and
 * the slots it fills are then redrawn from state.photos. The bottom button depends on ready, which
 * needs enough photos and no job starting. InfoPill and StatCard are small private helpers used
 * only for the hero pills and the stats row.
 */
package com.ixdetec.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.UiState
import com.ixdetec.app.ui.theme.*

// ===================== TEMPLATE DETAIL =====================
@Composable
fun TemplateScreen(model: AppViewModel, state: UiState) {
    // With no template selected, nothing is drawn, because every value below comes from t.
    val t = state.template ?: return
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { model.addPhoto(it) }
    }
    // For example, with t.photos = 2, both 2 and 3 picked photos make it ready, because the check
    // is >=. busy = true makes it false whatever the photo count.
    val ready = state.photos.size >= t.photos && !state.busy

    // The scrolling body takes the leftover height through weight(1f), so the bottom bar below it
    // always stays on screen.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // hero
            Box(Modifier.fillMaxWidth().aspectRatio(0.95f).clip(RoundedCornerShape(24.dp))) {
                // The cover comes from mediaUrl built with state.serverUrl and is cropped to fill
                // the 0.95 aspect box.
                AsyncImage(mediaUrl(state.serverUrl, t.cover), t.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The overlay is darker at the top behind the back button, clear near the middle
                // and darkest at the bottom behind the title.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color(0x66000000), 0.45f to Color.Transparent, 1f to Color(0xD908060E))))
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(36.dp).clip(CircleShape).background(Color(0x66000000)).clickable { model.back() }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.ArrowBack, null, Modifier.size(19.dp), tint = Color.White)
                    }
                    Spacer(Modifier.weight(1f))
                    if (t.badge.isNotBlank()) {
                        // Only an exact "HOT" badge gets the pink fill; any other non-blank badge
                        // gets the mint fill.
                        Text(t.badge, Modifier.clip(RoundedCornerShape(7.dp)).background(if (t.badge == "HOT") Color(0xFFFF7AA2) else Color(0xFFA7F3D0)).padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFF160B12), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                Column(Modifier.align(Alignment.BottomStart).padding(18.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        InfoPill(if (t.isVideo) "Video" else "Photo", Color.White.copy(0.16f))
                        InfoPill("HD", Color.White.copy(0.16f))
                        // The pill for t.tag is shown only when the tag is not blank.
                        if (t.tag.isNotBlank()) InfoPill(t.tag, Color.White.copy(0.16f))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(t.title, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(18.dp))

            // stats
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The cards share the width equally, because each gets weight(1f).
                StatCard("Cost", t.credits.toString(), "credits", Icons.Rounded.Bolt, warn, Modifier.weight(1f))
                StatCard("Photos", t.photos.toString(), "required", Icons.Rounded.Add, accentSoft, Modifier.weight(1f))
                // The time is fixed text chosen by isVideo, not a value read from the template.
                StatCard("Time", if (t.isVideo) "~20" else "~10", "seconds", Icons.Rounded.Timer, ok, Modifier.weight(1f))
            }
            Spacer(Modifier.height(22.dp))

            SectionHeader("Your photos")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // There is one slot for each required photo. For example, with t.photos = 3 and
                // one photo added, slot 0 shows the image and slots 1 and 2 read "Photo 2" and
                // "Photo 3". Any photos past t.photos are not shown.
                for (i in 0 until t.photos) {
                    val photo = state.photos.getOrNull(i)
                    // A tap on any slot, filled or empty, opens the picker. The slot index is not
                    // passed on, so where the new photo goes is up to addPhoto.
                    Box(Modifier.size(104.dp).clip(RoundedCornerShape(16.dp)).background(surface1).border(1.dp, if (photo == null) line else accent.copy(0.6f), RoundedCornerShape(16.dp)).clickable { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, contentAlignment = Alignment.TopStart) {
                        if (photo != null) {
                            AsyncImage(photo.local, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            // The close button removes by slot index i. Because it is the inner
                            // clickable, it gets the tap before the slot's own picker handler.
                            Box(Modifier.align(Alignment.TopEnd).padding(5.dp).size(20.dp).clip(CircleShape).background(Color(0xCC000000)).clickable { model.removePhoto(i) }, contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Close, null, Modifier.size(12.dp), tint = Color.White) }
                        } else {
                            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Rounded.Add, null, Modifier.size(24.dp), tint = accentSoft)
                                Spacer(Modifier.height(4.dp))
                                Text("Photo ${i + 1}", color = textDim, fontSize = 11.sp)
                            }
                        }
                    }
                }
                // While uploading, an extra spinner tile is added after the slots, so the row
                // grows by one box.
                if (state.uploading) Box(Modifier.size(104.dp).clip(RoundedCornerShape(16.dp)).background(surface1), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), color = accentSoft, strokeWidth = 2.dp) }
            }
            Spacer(Modifier.height(10.dp))
            // This hint is static and does not depend on the template.
            Text("Clear, front-facing photo best results deti hai. Aapki photo sirf generation ke liye use hoti hai.", color = textDim, fontSize = 11.5.sp, lineHeight = 17.sp)

            Spacer(Modifier.height(22.dp))
            SectionHeader("About this template")
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(surface1).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp), tint = accentSoft)
                Spacer(Modifier.width(10.dp))
                // The description is chosen only by isVideo, so every template of the same kind
                // shows the same text.
                Text(if (t.isVideo) "AI aapki photo ko dance clip me animate karta hai. 15-25 second me ready." else "AI aapki photo ko is look me transform karta hai — face, outfit aur lighting preserve karke.", color = textDim, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(26.dp))
        }

        // sticky CTA
        Column(Modifier.fillMaxWidth().background(Color(0xF20B0A12)).padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Example: 3 required and 1 added gives "Add 2 photo"; while a job is being
                    // created it says so.
                    Text(if (ready) "Ready to create" else if (state.busy) "Shuru ho raha hai…" else "Add ${t.photos - state.photos.size} photo", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // This is the same credit cost shown in the Cost stat card.
                    Text("${t.credits} credits", color = textDim, fontSize = 11.5.sp)
                }
                // ready and busy are both passed on, so the button's look follows the same rule as
                // the label above it. A click always goes to model.generate().
                GradientButton("Generate", Modifier.width(190.dp), ready, state.busy, Icons.Rounded.AutoAwesome) { model.generate() }
            }
        }
    }
}

/**
 * Draws a small pill label. capitalize uppercases only the first character, and no call in this
 * file sets it.
 */
@Composable
private fun InfoPill(text: String, bg: Color, capitalize: Boolean = false) {
    // RoundedCornerShape(50) is a percent of the size, so the ends are fully rounded whatever the
    // text length.
    Text(if (capitalize) text.replaceFirstChar { it.uppercase() } else text, Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 9.dp, vertical = 4.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Shows a label row with a tinted icon over a large value followed by its unit. The caller's
 * modifier goes first, so the weight given in the stats row decides the card width before the clip
 * and padding are applied.
 */
@Composable
private fun StatCard(label: String, value: String, unit: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(surface1).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(13.dp), tint = color); Spacer(Modifier.width(4.dp)); Text(label, color = textDim, fontSize = 10.5.sp) }
        Spacer(Modifier.height(6.dp))
        // With bottom alignment and 3.dp of bottom padding, the small unit text sits near the
        // baseline of the larger value.
        Row(verticalAlignment = Alignment.Bottom) { Text(value, color = textMain, fontSize = 19.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.width(3.dp)); Text(unit, color = textDim, fontSize = 10.sp, modifier = Modifier.padding(bottom = 3.dp)) }
    }
}

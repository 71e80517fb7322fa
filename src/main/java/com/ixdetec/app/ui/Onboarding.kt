/*
 * Shows a three-slide onboarding flow with Compose. A local step index picks one entry from the
 * fixed slides list, and that entry drives the gradient card, the bullet rows, the title, the
 * subtitle and the dot indicator. Skip works from any slide and calls vm.finishOnboarding() at
 * once. The bottom button moves step forward one slide at a time and calls the same method only on
 * the last slide. Because step is held with remember, it lasts only while this composable stays in
 * the composition.
 */
package com.ixdetec.app.ui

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
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.accent2
import com.ixdetec.app.ui.theme.accentSoft
import com.ixdetec.app.ui.theme.line
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain

/**
 * The from and to colours are the two ends of the card's background gradient, so each slide has
 * its own colour scheme.
 */
private data class Slide(val title: String, val subtitle: String, val bullets: List<String>, val from: Color, val to: Color)

/**
 * The list order is the order of the steps. The dot count and the last-slide check both come from
 * this list's size, so adding an entry adds a dot and moves "Get started" to the new last slide.
 */
private val slides = listOf(
    Slide(
        title = "Turn your photos\ninto AI memories",
        subtitle = "Upload a photo, pick a template, and let AI create something you'll want to share.",
        bullets = listOf("40+ ready templates", "Dance videos in seconds", "Built for families"),
        from = Color(0xFF3B1D6E),
        to = accent,
    ),
    Slide(
        title = "Dance, portraits,\ncouples & kids",
        subtitle = "One tap to switch outfits, add cinematic light, or drop yourself into a dance clip.",
        bullets = listOf("AI dance videos", "Couple & family portraits", "Kids storybook looks"),
        from = Color(0xFF4A1030),
        to = accent2,
    ),
    Slide(
        title = "Credits, no surprises",
        subtitle = "Clear pricing, instant results, and everything you create stays in My AI.",
        bullets = listOf("Start with free credits", "No hidden charges", "Cancel anytime"),
        from = Color(0xFF0C2E2A),
        to = Color(0xFF0D9488),
    ),
)

/** Three-slide onboarding: illustration, copy, step dots, Skip, Get started. */
@Composable
fun OnboardingScreen(vm: AppViewModel) {
    /**
     * step starts at 0 and changes only through the Next branch. That branch is guarded against
     * lastIndex, so step stays in 0..lastIndex and slides[step] never goes out of range.
     */
    var step by remember { mutableIntStateOf(0) }
    val slide = slides[step]

    Column(
        Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Skip ends onboarding straight from any step, without showing the slides that remain.
            Text(
                "Skip",
                color = textDim,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(surface1)
                    .padding(horizontal = 14.dp, vertical = 7.dp)
                    .clickable { vm.finishOnboarding() },
            )
        }

        Spacer(Modifier.height(18.dp))

        // weight(1f) lets the card fill whatever height is left after the fixed-size text, spacers
        // and button row. The gradient runs from slide.from to slide.to.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.linearGradient(listOf(slide.from, slide.to))),
        ) {
            // The three boxes are decoration and are drawn in order, so each one sits on top of
            // the one before. The Column at the end is drawn last and stays above all of them.
            Box(
                Modifier.align(Alignment.Center).size(210.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.10f)),
            )
            // Padding comes before size, so the 90dp circle is inset 28dp from the top-end corner
            // instead of touching it.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(28.dp)
                    .size(90.dp)
                    .clip(CircleShape)
                    .background(accent2.copy(alpha = 0.35f)),
            )
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(34.dp)
                    .size(130.dp)
                    .clip(RoundedCornerShape(36.dp))
                    .background(accent.copy(alpha = 0.28f)),
            )
            // The centre column holds the icon badge and then one check-marked row for each bullet
            // of the current slide.
            Column(
                Modifier.align(Alignment.Center).padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(86.dp).clip(RoundedCornerShape(26.dp)).background(Color.White.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.AutoAwesome, null, tint = Color.White, modifier = Modifier.size(42.dp))
                }
                Spacer(Modifier.height(18.dp))
                slide.bullets.forEach { bullet ->
                    Row(Modifier.padding(3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Check, null, tint = Color.White.copy(alpha = 0.85f), modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(7.dp))
                        Text(bullet, color = Color.White.copy(alpha = 0.92f), fontSize = 13.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(26.dp))
        Text(
            slide.title,
            color = textMain,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 33.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            slide.subtitle,
            color = textDim,
            fontSize = 14.sp,
            textAlign = TextAlign.Start,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(22.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f)) {
                // Only the active dot is widened. For example, at step 1 of 3 the dots are 6dp,
                // 26dp and 6dp wide, and only the middle one uses accentSoft.
                for (index in slides.indices) {
                    Box(
                        Modifier
                            .padding(end = 6.dp)
                            .height(6.dp)
                            .width(if (index == step) 26.dp else 6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (index == step) accentSoft else line),
                    )
                }
            }

            // isLast sets the label only. The onClick lambda reads step again when clicked. At
            // step 2, where lastIndex is 2, it finishes onboarding. At step 0 or 1 it adds one,
            // and the change to step recomposes the screen with the next slide.
            val isLast = step == slides.lastIndex
            GradientButton(
                if (isLast) "Get started" else "Next",
                onClick = { if (step == slides.lastIndex) vm.finishOnboarding() else step += 1 },
                modifier = Modifier.width(150.dp),
            )
        }
    }
}

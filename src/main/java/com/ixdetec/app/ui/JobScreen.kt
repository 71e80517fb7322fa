/*
 * JobScreen shows the progress of one job, or its failure, from the `job` and `template` fields of
 * the `UiState` it is given. A spinning gradient ring surrounds the template cover, a line below
 * counts the seconds since the current job id appeared, and a checklist of `Step` rows follows the
 * job's status. The texts, the retry button and the error line change when the job has failed. The
 * screen never changes the state itself: it calls `vm.retryJob()` to retry, and
 * `vm.clearBackStack()` followed by `vm.go(Screen.Home)` to go home.
 */
package com.ixdetec.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.Screen
import com.ixdetec.app.UiState
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.accent2
import com.ixdetec.app.ui.theme.accentSoft
import com.ixdetec.app.ui.theme.background
import com.ixdetec.app.ui.theme.bad
import com.ixdetec.app.ui.theme.line
import com.ixdetec.app.ui.theme.ok
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import kotlinx.coroutines.delay

/**
 * The job-processing screen.
 *
 * This screen reflects the live job state and counts the seconds elapsed
 * since the current job was shown.
 */
@Composable
fun JobScreen(vm: AppViewModel, state: UiState) {
    // Both `job` and `template` may be null, and each use below has a fallback: a placeholder
    // icon, "—" for the id, 0 credits and the starting status label.
    val job = state.job
    val template = state.template

    // The counter lives in `remember`, so it survives recomposition. The effect is keyed on the
    // job id, so a new id cancels the old loop and starts again from 0; a change from job 12 to
    // job 13 shows 0s again.
    val elapsed = remember { mutableIntStateOf(0) }
    LaunchedEffect(job?.id) {
        elapsed.intValue = 0
        // This loop ends only when the effect is cancelled, which happens on a key change or when
        // the screen leaves composition.
        while (true) {
            delay(1000)
            elapsed.intValue += 1
        }
    }

    // A null job counts as not failed, so the in-progress texts show while no job is present.
    val failed = job?.isFailed == true

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(60.dp))
        Text(
            if (failed) "Kuch galat hua" else "Creating your\nAI memory",
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            color = textMain,
            textAlign = TextAlign.Center,
            lineHeight = 32.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (failed) "Credits wapas kar diye gaye hain"
            else "App band kar bhi dein — kaam background me chalta rahega.",
            fontSize = 13.sp,
            color = textDim,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(52.dp))

        // ---- progress ring around the template cover ----
        val transition = rememberInfiniteTransition(label = "ring")
        // The angle rises linearly from 0 to 360 over 1500 ms and then restarts. Because 360 and 0
        // degrees are the same position, the spin looks continuous.
        val angle by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
            label = "angle"
        )

        Box(Modifier.size(190.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // A stroke is centred on its path, so both arcs are inset by half the stroke to
                // stay inside the canvas. In the 190dp box with a 9dp stroke, the arc bounds are a
                // 181dp square starting at 4.5dp.
                val stroke = 9.dp.toPx()
                val inset = stroke / 2
                val arcSize = Size(size.width - stroke, size.height - stroke)
                // The full grey track is drawn first so that the moving arc paints over it.
                drawArc(
                    color = line,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke)
                )
                // This arc covers 250 degrees from the animated angle. The sweep gradient is laid
                // out around the canvas centre, so its colours stay fixed in place while the arc
                // moves through them.
                drawArc(
                    brush = Brush.sweepGradient(listOf(Color.Transparent, accent, accent2)),
                    startAngle = angle,
                    sweepAngle = 250f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
            }
            // The 132dp disc sits inside the 190dp ring, which leaves a 29dp gap on each side for
            // the stroke.
            Box(
                modifier = Modifier
                    .size(132.dp)
                    .clip(CircleShape)
                    .background(surface1),
                contentAlignment = Alignment.Center
            ) {
                // The cover is cropped to fill the circular clip. Without a template, a
                // placeholder icon shows instead.
                if (template != null) {
                    AsyncImage(
                        model = mediaUrl(state.serverUrl, template.cover),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        Icons.Rounded.AutoAwesome, null,
                        Modifier.size(42.dp), tint = accentSoft
                    )
                }
            }
        }

        Spacer(Modifier.height(26.dp))
        // A failure overrides the status label. A null or unrecognised status falls through to the
        // starting label.
        Text(
            if (failed) "Failed" else when (job?.status) {
                "queued" -> "Queue me hai…"
                "processing" -> "AI render kar raha hai…"
                else -> "Shuru ho raha hai…"
            },
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (failed) bad else textMain
        )
        Spacer(Modifier.height(4.dp))
        // We don't have accurate % from the queue; elapsed time + job id is the
        // honest signal.
        Text(
            "${elapsed.intValue}s · job #${job?.id ?: "—"} · ${template?.credits ?: 0} credits",
            fontSize = 11.5.sp,
            color = textDim
        )

        Spacer(Modifier.height(26.dp))

        // ---- step checklist ----
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(surface1)
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Step("Photo uploaded", done = true, active = false)
            // This step is active only while the status is "processing", and it counts as done
            // only when the status is exactly "done".
            Step("AI model ne look apply kiya", done = job?.status == "done", active = job?.status == "processing")
            // This step reads the job's `isDone` flag rather than comparing the status string.
            Step("Final touches & delivery", done = job?.isDone == true, active = false)
        }

        // `isNullOrBlank` on the safe-call result covers both a missing job and an empty error in
        // one check.
        if (!job?.error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(job?.error ?: "", fontSize = 11.sp, color = bad, textAlign = TextAlign.Center)
        }

        // The weighted spacer takes up the leftover height, which pushes the buttons to the bottom
        // of the column.
        Spacer(Modifier.weight(1f))

        // Retry is offered only when the job has failed.
        if (failed) {
            GradientButton("Try again", onClick = { vm.retryJob() })
            Spacer(Modifier.height(10.dp))
        }
        GhostButton(
            "Home par jayein",
            onClick = { vm.clearBackStack(); vm.go(Screen.Home) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Step draws one checklist row: a status dot, the label, and a "working" tag when the row is
 * active. `done` takes priority over `active`, both for the colours and for the icon.
 */
@Composable
private fun Step(label: String, done: Boolean, active: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // `done` is checked before `active`, so a row flagged both ways shows the
                        // done colour and the check mark.
                        done -> ok
                        active -> accent
                        else -> surface2
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // When neither flag is set, the dot stays an empty grey circle.
            when {
                done -> Icon(
                    Icons.Rounded.Check, null,
                    Modifier.size(14.dp), tint = background
                )
                active -> Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Labels of rows that are done or active are drawn in the main text colour, and only an
        // active row is semi-bold.
        Text(
            label,
            fontSize = 12.5.sp,
            color = if (done || active) textMain else textDim,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
        )
        Spacer(Modifier.weight(1f))
        // The weighted spacer before this line pushes the "working" tag to the right edge, and
        // only active rows show it.
        if (active) Text("working", fontSize = 10.sp, color = accentSoft)
    }
}

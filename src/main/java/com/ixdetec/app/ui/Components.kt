/*
 * Shared Compose pieces for the app's screens: buttons, chips, headers, loading placeholders,
 * template cards, empty states and the bottom navigation bar. Every piece draws with the palette
 * from the theme package, keeps no state of its own and hands taps back through callbacks. Whether
 * a button is loading or which item is selected always comes in as a parameter from the caller.
 * Template covers go through mediaUrl, which joins server-relative paths to the server URL before
 * Coil's AsyncImage loads them. The bottom bar maps each tab label to a Screen and leaves the
 * actual navigation to its onNav callback.
 */
package com.ixdetec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.Screen
import com.ixdetec.app.data.Template
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.accent2
import com.ixdetec.app.ui.theme.accentSoft
import com.ixdetec.app.ui.theme.line
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import com.ixdetec.app.ui.theme.warn

/** The brand gradient behind primary buttons, the logo mark and the avatar. */
val brandBrush = Brush.linearGradient(listOf(accent, accent2))

/** A server path joined to the server URL as Api.abs does; a blank path gives "", an absolute URL stays. */
fun mediaUrl(base: String, path: String): String = when {
    // A blank path yields an empty string, so a template with no cover never points AsyncImage at
    // the bare server root.
    path.isBlank() -> ""
    // The prefix test also lets https links through unchanged. Anything else is appended as is,
    // with only the base's trailing slashes removed, so relative paths must begin with '/': a base
    // ending in "/" and the path "/media/a.jpg" give the base without its slash followed by
    // "/media/a.jpg".
    path.startsWith("http") -> path
    else -> base.trimEnd('/') + path
}

/**
 * A button that is not enabled is dimmed but still takes the tap, so its action can answer why it
 * can't run yet (generate() toasts the missing photos); while loading, taps are ignored.
 */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // Modifier order matters here. alpha comes first, so the dimming covers the gradient and the
    // label together. clip comes before background and clickable, so both the fill and the press
    // ripple stay inside the rounded corners. Only loading turns clicks off, never enabled.
    Box(
        modifier.height(52.dp).alpha(if (enabled) 1f else 0.45f).clip(RoundedCornerShape(16.dp))
            .background(brandBrush).clickable(enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the whole label row inside the fixed 52 dp box, so
        // the button keeps its size instead of jumping.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Row(verticalAlignment = Alignment.CenterVertically) {
            // Without an icon the label is centred alone; the 7 dp spacer only exists when an icon
            // comes before it.
            if (icon != null) {
                Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(7.dp))
            }
            Text(text, color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Outlined partner of GradientButton, with the same 52 dp height and 16 dp corners so the two line
 * up side by side. It has no enabled or loading state and always reacts to taps.
 */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.height(52.dp).clip(RoundedCornerShape(16.dp)).border(1.dp, line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Pill that shows the balance. RoundedCornerShape(50) is a percentage, so the ends stay fully
 * round at any width.
 */
@Composable
fun CreditsPill(credits: Int, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(surface2).clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description "Credits" is how a tap can reach this pill, because the bottom
        // bar also shows "Credits" as visible text.
        Icon(Icons.Rounded.Bolt, "Credits", Modifier.size(14.dp), tint = warn)
        Spacer(Modifier.width(4.dp))
        Text("$credits", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // background takes a Brush, so the unselected color is wrapped in SolidColor to give both
    // branches the same type. padding comes after clickable, so the whole padded chip is the tap
    // target.
    Text(
        label,
        color = if (selected) Color.White else textDim, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (selected) brandBrush else SolidColor(surface1))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * The title's weight(1f) takes all spare width and pushes the optional link to the far end. With
 * seeAll null no link is drawn and onSeeAll is never called.
 */
@Composable
fun SectionHeader(title: String, seeAll: String? = null, onSeeAll: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (seeAll != null) Text(seeAll, color = accentSoft, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onSeeAll))
    }
}

/** A placeholder block that holds the place of content still loading. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier, corner: Int = 16) {
    // corner is a plain Int read as dp, so callers pass 16 rather than 16.dp.
    Box(modifier.clip(RoundedCornerShape(corner.dp)).background(surface1))
}

/**
 * Full-width placeholder of the given height with 18 dp corners, the same corners TemplateCard
 * uses, so a loading list keeps the shape of the cards that replace it.
 */
@Composable
fun Skeleton(height: Int) = SkeletonBox(Modifier.fillMaxWidth().height(height.dp), 18)

@Composable
fun TemplateCard(template: Template, serverUrl: String, onClick: () -> Unit) {
    // Box draws its children in call order: the cover first, then the scrim over it, then the
    // badge, the play icon and the caption on top. The whole 280 dp card is one tap target.
    Box(Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(18.dp)).background(surface1).clickable(onClick = onClick)) {
        // ContentScale.Crop fills the card and cuts off the overflow, so covers of any aspect
        // ratio keep the card's size.
        AsyncImage(mediaUrl(serverUrl, template.cover), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The scrim is transparent over the top half and shades toward the bottom, behind the
        // caption, so the white text stays readable on light covers.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.5f to Color.Transparent, 1f to Color(0xE608060E))))
        // The badge text is shown exactly as given in the top-start corner. Only the exact text
        // "HOT" gets the first background color, any other non-blank badge gets the second, and a
        // blank badge draws nothing.
        if (template.badge.isNotBlank()) {
            Text(
                template.badge,
                Modifier.padding(9.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (template.badge == "HOT") Color(0xFFFF7AA2) else Color(0xFFA7F3D0))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                color = Color(0xFF160B12), fontSize = 9.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        // Video templates get a play icon in the corner opposite the badge, so both can show at
        // once.
        if (template.isVideo) {
            Icon(Icons.Rounded.PlayCircle, "Video", Modifier.align(Alignment.TopEnd).padding(9.dp).size(22.dp), tint = Color.White)
        }
        Column(Modifier.align(Alignment.BottomStart).padding(12.dp)) {
            // Long titles stop at two lines with an ellipsis, so the credits row below keeps its
            // place.
            Text(template.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Bolt, null, Modifier.size(12.dp), tint = warn)
                Spacer(Modifier.width(3.dp))
                Text("${template.credits} credits", color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
            }
        }
    }
}

@Composable
fun EmptyState(emoji: String, text: String) {
    // The vertical padding keeps the message clear of the content above and below it.
    Column(Modifier.fillMaxWidth().padding(vertical = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 38.sp)
        Spacer(Modifier.height(10.dp))
        Text(text, color = textDim, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** My AI with no jobs yet: points the user to Home to make the first one. */
@Composable
fun CreationsEmptyState(vm: AppViewModel) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        EmptyState("🎨", "Abhi koi creation nahi hai")
        // A fixed 200 dp width replaces GradientButton's default full width, so the button sits
        // centred under the message.
        GradientButton("Template chunein", Modifier.width(200.dp)) { vm.go(Screen.Home) }
    }
}

/**
 * Visible only in this file; equality compares screen, label and icon together.
 */
private data class NavItem(val screen: Screen, val label: String, val icon: ImageVector)

/**
 * The list order is the left-to-right order of the tabs, and the labels are also the texts that UI
 * steps tap to switch screens.
 */
private val navItems = listOf(
    NavItem(Screen.Home, "Home", Icons.Rounded.Home),
    NavItem(Screen.Creations, "My AI", Icons.Rounded.PhotoLibrary),
    NavItem(Screen.Wallet, "Credits", Icons.Rounded.Bolt),
    NavItem(Screen.Profile, "Profile", Icons.Rounded.Person),
)

@Composable
fun BottomNav(current: Screen, onNav: (Screen) -> Unit) {
    /**
     * background comes before navigationBarsPadding, so the surface color runs behind the system
     * navigation bar while the items sit above it.
     */
    Row(Modifier.fillMaxWidth().background(surface1).navigationBarsPadding().padding(vertical = 6.dp)) {
        navItems.forEach { item ->
            val selected = item.screen == current
            // weight(1f) gives the four tabs equal widths. A tap calls onNav even for the tab
            // already shown, so ignoring that case is up to the caller.
            Column(
                Modifier.weight(1f).clickable { onNav(item.screen) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A tab is selected only when its screen equals current, so on screens outside
                // this list, such as a template, no tab is highlighted.
                Icon(item.icon, null, Modifier.size(22.dp), tint = if (selected) accentSoft else textDim)
                Text(item.label, color = if (selected) textMain else textDim, fontSize = 10.5.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

/*
 * Draws the profile screen as a scrolling column (user card, two stat tiles, a settings list, a
 * fixed note and a log-out row) above a bottom navigation bar. It reads everything from the passed
 * UiState and sends every action to AppViewModel. Two remembered flags decide whether the name
 * dialog or the server dialog is drawn after the main column. A remembered draft string holds the
 * name being edited until Save hands it to the view model. MiniStat, SettingRow and Divider give
 * the tiles and the settings list a shared look.
 */
package com.ixdetec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.Screen
import com.ixdetec.app.UiState
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.accentSoft
import com.ixdetec.app.ui.theme.bad
import com.ixdetec.app.ui.theme.line
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import com.ixdetec.app.ui.theme.warn

@Composable
fun ProfileScreen(vm: AppViewModel, state: UiState) {
    // Both flags are remembered without keys, so they survive recomposition but reset when the
    // screen leaves the composition; each one gates a dialog drawn below the main column.
    var showName by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }
    // remember runs its initializer only on first composition, so this value is a snapshot of the
    // name at that time. The edit button re-seeds the draft before opening the dialog, so a later
    // name change still shows up. With no user the draft starts empty.
    var nameDraft by remember { mutableStateOf(state.user?.name ?: "") }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives this column all the height left after BottomNav, so only the content
        // scrolls while the nav stays pinned. It also gives verticalScroll the bounded height it
        // needs.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
        ) {
            Spacer(Modifier.height(18.dp))
            Text("Profile", color = textMain, fontSize = 24.sp, fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(16.dp))
            // User card
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(surface1)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(brandBrush),
                    contentAlignment = Alignment.Center
                ) {
                    // With no user or a blank name the avatar shows "M"; otherwise it shows the
                    // first character, uppercased.
                    Text(
                        (state.user?.name?.ifBlank { null }?.take(1) ?: "M").uppercase(),
                        color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(14.dp))
                // Takes the width left between the avatar and the edit button, so a long name
                // cannot push the button out of the row.
                Column(Modifier.weight(1f)) {
                    // ifBlank turns an empty or whitespace-only name into null so the fallback
                    // label is used; for example a name of "  " shows "Ixdetec user".
                    Text(
                        state.user?.name?.ifBlank { null } ?: "Ixdetec user",
                        color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )
                    // With no user the phone falls back to an empty string, leaving only the "+91
                    // " prefix visible.
                    Text("+91 ${state.user?.phone ?: ""}", color = textDim, fontSize = 12.5.sp)
                }
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(surface2)
                        .clickable {
                            // Re-seeding here discards text left over from a dialog that was
                            // closed without saving.
                            nameDraft = state.user?.name ?: ""
                            showName = true
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.Edit, null, Modifier.size(16.dp), accentSoft)
                }
            }

            Spacer(Modifier.height(12.dp))
            // Each tile has weight 1, so the two split the row width evenly after the 10dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Credits show 0 when there is no user.
                MiniStat(
                    "Credits", (state.user?.credits ?: 0).toString(), Icons.Rounded.Bolt,
                    warn, Modifier.weight(1f)
                )
                // The count is simply the size of state.jobs as currently held in state, not a
                // separately fetched total.
                MiniStat(
                    "Creations", state.jobs.size.toString(), Icons.Rounded.PhotoLibrary,
                    accentSoft, Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(22.dp))
            SectionHeader("Settings")
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(surface1)
            ) {
                SettingRow(
                    "Server",
                    state.serverUrl.removePrefix("http://").removePrefix("https://"),
                    Icons.Rounded.Storage
                ) { showServer = true }
                Divider()
                // Navigates straight away; unlike the creations row, nothing is loaded first.
                SettingRow("Credits & top-up", "Packs aur history", Icons.Rounded.Bolt) {
                    vm.go(Screen.Wallet)
                }
                Divider()
                // loadCreations is called before go, and the bottom-nav callback does the same for
                // Screen.Creations, so both ways into that screen request the list first.
                SettingRow("My AI creations", "Sab kuch yahan save hota hai", Icons.Rounded.PhotoLibrary) {
                    vm.loadCreations(); vm.go(Screen.Creations)
                }
                Divider()
                // This row only reports state.demo; its click handler is empty, so a tap shows the
                // ripple and changes nothing.
                SettingRow(
                    "AI mode",
                    if (state.demo) "Demo (local render)" else "Live · fal.ai",
                    Icons.Rounded.Settings
                ) {}
            }

            Spacer(Modifier.height(18.dp))
            // Info card
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(accent.copy(alpha = 0.08f))
                    .border(1.dp, accent.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(Icons.Rounded.Info, null, Modifier.size(16.dp), accentSoft)
                Spacer(Modifier.width(10.dp))
                // Fixed text: it is shown whatever state.demo holds.
                Text(
                    "Live generation ke liye backend me FAL_KEY aur PUBLIC_BASE_URL set karein. " +
                        "Bina keys ke app demo renderer se chalta hai.",
                    color = textDim, fontSize = 11.5.sp, lineHeight = 17.sp
                )
            }

            Spacer(Modifier.height(18.dp))
            // clip comes before clickable, so the ripple stays inside the rounded shape. clickable
            // comes before padding, so the padded area is part of the touch target.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(15.dp))
                    .background(bad.copy(alpha = 0.1f))
                    .border(1.dp, bad.copy(alpha = 0.3f), RoundedCornerShape(15.dp))
                    .clickable { vm.logout() }
                    .padding(15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.Logout, null, Modifier.size(17.dp), bad)
                Spacer(Modifier.width(10.dp))
                Text("Log out", color = bad, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(20.dp))
            // The version shown is a literal string and is not read from the build.
            Text("Ixdetec 1.0.0 · made with AI", color = textDim.copy(alpha = 0.7f), fontSize = 10.5.sp)
            Spacer(Modifier.height(26.dp))
        }

        // The callback matches the settings row: Screen.Creations triggers loadCreations before
        // navigating, and any other screen goes straight to vm.go.
        BottomNav(Screen.Profile, { s ->
            if (s == Screen.Creations) { vm.loadCreations(); vm.go(s) } else vm.go(s)
        })
    }

    // Drawn outside the main column so it layers over the screen. Dismissing only clears the flag
    // and keeps the draft, which the edit button re-seeds next time.
    if (showName) {
        Dialog(onDismissRequest = { showName = false }) {
            Column(
                Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(surface2)
                    .padding(20.dp)
            ) {
                Text("Your name", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // Every change is cut to its first 30 characters, so pasting 35 characters keeps
                // only the first 30.
                DarkField(nameDraft, { nameDraft = it.take(30) }, "Name")
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.Top) {
                    GhostButton("Cancel", Modifier.weight(1f)) { showName = false }
                    Spacer(Modifier.width(10.dp))
                    // The draft is sent as typed, without trimming. A blank name is passed on, and
                    // the card then shows the fallback label. The dialog closes right after the
                    // call, whatever its result.
                    GradientButton("Save", Modifier.weight(1f)) {
                        vm.updateName(nameDraft)
                        showName = false
                    }
                }
            }
        }
    }

    // Saving calls vm.saveServer with the entered URL and closes the dialog at once; dismissing
    // only clears the flag.
    if (showServer) {
        ServerDialog(
            state,
            { showServer = false },
            { url -> vm.saveServer(url); showServer = false }
        )
    }
}

/**
 * The caller's modifier is applied first, so a weight passed in sizes the tile's outer bounds
 * before clipping, background and padding.
 */
@Composable
private fun MiniStat(
    label: String, value: String, icon: ImageVector,
    color: Color, modifier: Modifier = Modifier
) {
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(surface1)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(18.dp), color)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(value, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(label, color = textDim, fontSize = 10.5.sp)
        }
    }
}

/**
 * The chevron is drawn on every row, including rows whose handler does nothing.
 */
@Composable
private fun SettingRow(
    title: String, subtitle: String,
    icon: ImageVector, onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(surface2),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(16.dp), accentSoft) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textMain, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = textDim, fontSize = 11.sp)
        }
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(17.dp), textDim)
    }
}

@Composable
private fun Divider() {
    // The line is a Box filled with the theme line colour and 0.6dp tall.
    Box(Modifier.fillMaxWidth().height(0.6.dp).background(line))
}

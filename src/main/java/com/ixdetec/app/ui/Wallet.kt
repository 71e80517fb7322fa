/*
 * Renders the credits wallet screen: a balance card, a one-time trial offer, the list of top-up
 * packs, a payment note and the bottom navigation. WalletScreen only reads UiState for display and
 * sends every action (wallet refresh, pack purchase, navigation) to AppViewModel. PackRow draws a
 * single pack and gets only a click callback, so it never touches the view model. Every purchase
 * tap is disabled while state.busy is true. CreditsBadge is a standalone pill that this screen
 * does not use.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.Screen
import com.ixdetec.app.UiState
import com.ixdetec.app.data.Pack
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.line
import com.ixdetec.app.ui.theme.ok
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import com.ixdetec.app.ui.theme.warn

/**
 * Shows the wallet screen from state. While the wallet is still loading it shows skeleton
 * placeholders and hides the trial offer.
 */
@Composable
fun WalletScreen(vm: AppViewModel, state: UiState) {
    val wallet = state.wallet
    // The user's credit count wins over the wallet's, and the balance falls back to 0 when neither
    // is loaded. For example, a null user with wallet.credits 12 shows 12.
    val credits = state.user?.credits ?: wallet?.credits ?: 0

    // Keyed on Unit, so the refresh runs once when the screen enters composition. It does not run
    // again on each recomposition that new state causes.
    LaunchedEffect(Unit) { vm.refreshWallet() }

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling content all the height left over after BottomNav, which
        // keeps the nav fixed at the bottom while the content scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            Text("Credits", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = textMain)
            Text("Har generation credits se chalti hai", fontSize = 12.5.sp, color = textDim)
            Spacer(Modifier.height(16.dp))

            // Balance card
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF2C1550), Color(0xFF4A1030))))
                    .padding(20.dp)
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Bolt, null, Modifier.size(16.dp), tint = warn)
                        Spacer(Modifier.width(6.dp))
                        Text("YOUR BALANCE", fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, color = Color.White.copy(.7f))
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("$credits", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("credits", fontSize = 13.sp, color = Color.White.copy(.65f), modifier = Modifier.padding(bottom = 9.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    // Integer division counts two credits per portrait and rounds down, so 7
                    // credits shows ≈ 3 and 1 credit shows ≈ 0.
                    Text("≈ ${credits / 2} portrait generations", fontSize = 11.5.sp, color = Color.White.copy(.6f))
                }
            }

            // Trial (one-time)
            if (wallet != null && !wallet.trial_used) {
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(warn.copy(.10f)).border(1.dp, warn.copy(.35f), RoundedCornerShape(18.dp)).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("₹${wallet.trialPrice} trial pack", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = warn)
                        Text("40 credits, ek hi baar", fontSize = 11.5.sp, color = textDim)
                    }
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(brandBrush)
                            .clickable(enabled = !state.busy) { vm.buyPack("trial") }
                            .padding(horizontal = 16.dp, vertical = 9.dp)
                    ) { Text("Claim", fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = Color.White) }
                }
            }

            Spacer(Modifier.height(22.dp))
            SectionHeader("Top up")

            // Three fixed-height skeletons hold the space of the pack list until the wallet
            // arrives, which keeps the layout from jumping.
            if (wallet == null) {
                repeat(3) { SkeletonBox(Modifier.fillMaxWidth().height(74.dp).padding(bottom = 8.dp), 16) }
            } else {
                // Keeps the order of wallet.packs and removes only the trial pack. Each row's tap
                // buys the pack by its own code.
                wallet.packs.filter { it.code != "trial" }.forEach { p ->
                    PackRow(p, !state.busy) { vm.buyPack(p.code) }
                    Spacer(Modifier.height(10.dp))
                }
            }

            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Lock, null, Modifier.size(12.dp), tint = textDim)
                Spacer(Modifier.width(6.dp))
                // The text follows state.demo only. Nothing on this screen changes how buyPack
                // behaves.
                Text(
                    if (state.demo) "Demo mode: payment bypass hai, credits turant add hote hain."
                    else "Payments Razorpay / Play Billing se secure hain.",
                    fontSize = 10.5.sp, color = textDim,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
        // Picking Creations calls loadCreations before go, so that screen's data is requested as
        // it opens. Any other destination only navigates.
        BottomNav(Screen.Wallet) { s -> if (s == Screen.Creations) vm.loadCreations(); vm.go(s) }
    }
}

/**
 * Draws one tappable pack row: an icon, the title with an optional badge, a detail line, and the
 * price with its billing label. The enabled flag turns off only the click, not the look of the
 * row.
 */
@Composable
private fun PackRow(p: Pack, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(surface1)
            .border(1.dp, if (p.badge.isNotBlank()) accent.copy(.45f) else line, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(surface2),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Bolt, null, Modifier.size(20.dp), tint = warn) }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = textMain)
                if (p.badge.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        p.badge,
                        modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(if (p.badge == "POPULAR") Color(0xFFA7F3D0) else Color(0xFFFF7AA2)).padding(horizontal = 5.dp, vertical = 2.dp),
                        fontSize = 8.5.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF160B12),
                    )
                }
            }
            Text(
                if (p.kind == "subscription") "${p.days} din · renew manually" else "${p.credits} credits",
                fontSize = 11.5.sp, color = textDim,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("₹${p.priceInr}", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textMain)
            // Matches the detail line above: a subscription is labelled per week, and every other
            // kind is labelled one-time.
            Text(if (p.kind == "subscription") "week" else "one-time", fontSize = 9.5.sp, color = textDim)
        }
    }
}

/**
 * Draws a small green pill with a check icon in front of the given text. Callers pass the whole
 * label, so the pill does not format any number itself.
 */
@Composable
fun CreditsBadge(text: String) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(ok.copy(.14f)).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(12.dp), tint = ok)
        Spacer(Modifier.width(4.dp))
        Text(text, fontSize = 10.5.sp, color = ok, fontWeight = FontWeight.SemiBold)
    }
}

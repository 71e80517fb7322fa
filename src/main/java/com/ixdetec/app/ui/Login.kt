/*
 * Renders a two-step phone login in Compose: the user types a ten-digit number and requests an
 * OTP, then enters the code and an optional name to verify. Which step shows depends only on
 * state.otpSent from UiState, while the typed phone, OTP, name and the dialog flag are held in
 * remembered local state. A footer shows the server address and opens ServerDialog, which edits
 * its own copy of the URL and passes it to vm.saveServer only on Save. Label and DarkField are
 * shared helpers used by both the screen and the dialog.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Settings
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixdetec.app.AppViewModel
import com.ixdetec.app.UiState
import com.ixdetec.app.ui.theme.accent
import com.ixdetec.app.ui.theme.accent2
import com.ixdetec.app.ui.theme.accentSoft
import com.ixdetec.app.ui.theme.line
import com.ixdetec.app.ui.theme.surface1
import com.ixdetec.app.ui.theme.surface2
import com.ixdetec.app.ui.theme.textDim
import com.ixdetec.app.ui.theme.textMain
import com.ixdetec.app.ui.theme.warn

@Composable
fun LoginScreen(vm: AppViewModel, state: UiState) {
    // These values survive recomposition but reset when LoginScreen leaves the composition. phone
    // is passed again to verifyOtp, so it must still hold the number that requestOtp was called
    // with.
    var phone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var showServerDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(54.dp))

        // Brand mark
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(brandBrush),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Rounded.AutoAwesome, null, tint = Color.White, modifier = Modifier.size(32.dp))
        }
        Spacer(Modifier.height(20.dp))
        Text("Welcome to Ixdetec", color = textMain, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Photo se AI memory banayein — dance videos, couple portraits, family photos.",
            color = textDim, fontSize = 14.sp, lineHeight = 21.sp
        )

        Spacer(Modifier.height(30.dp))

        // Phone field
        Label("Mobile number")
        // Non-digits are dropped before truncating, so pasting "+91 98765-43210" yields
        // "919876543210" and then "9198765432". The field is disabled once otpSent is true, which
        // keeps the number fixed between request and verify; resetOtp is the only way back to
        // editing it.
        DarkField(
            value = phone,
            onValueChange = { v -> phone = v.filter { it.isDigit() }.take(10) },
            placeholder = "98765 43210",
            prefix = "+91",
            keyboardType = KeyboardType.Phone,
            enabled = !state.otpSent
        )

        if (state.otpSent) {
            Spacer(Modifier.height(14.dp))
            Label("OTP")
            // The input is capped at six digits, and the NumberPassword keyboard offers digits
            // only.
            DarkField(
                value = otp,
                onValueChange = { v -> otp = v.filter { it.isDigit() }.take(6) },
                placeholder = "6-digit code",
                keyboardType = KeyboardType.NumberPassword
            )
            // Dev OTP hint
            state.devCode?.let { code ->
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(warn.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text("Demo OTP: ", color = warn, fontSize = 12.sp)
                    Text(code, color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(14.dp))
            Label("Your name (optional)")
            // The name is cut to 30 characters and may stay empty; it is sent only with verifyOtp.
            DarkField(
                value = name,
                onValueChange = { name = it.take(30) },
                placeholder = "e.g. Ananya",
                keyboardType = KeyboardType.Text
            )
        }

        Spacer(Modifier.height(24.dp))
        // Before the OTP is sent, the button needs exactly 10 phone digits. Afterwards it needs at
        // least 4 OTP digits, so a 4- or 5-digit entry already enables it even though the field
        // accepts 6. The spinner follows state.busy.
        GradientButton(
            text = if (!state.otpSent) "Send OTP" else "Verify & continue",
            enabled = if (!state.otpSent) phone.length == 10 else otp.length >= 4,
            loading = state.busy,
            onClick = {
                if (!state.otpSent) vm.requestOtp(phone)
                else vm.verifyOtp(phone, otp, name)
            }
        )

        if (state.otpSent) {
            Spacer(Modifier.height(12.dp))
            // Tapping this calls vm.resetOtp, but the local otp and name values are not cleared,
            // so they reappear if the OTP step is shown again.
            Text(
                "Number change karna hai? Wapas jayein",
                color = accentSoft, fontSize = 12.5.sp,
                modifier = Modifier.clickable { vm.resetOtp() }
            )
        }

        // Inside the full-height Column, this weighted spacer takes the leftover height and pushes
        // the server row to the bottom.
        Spacer(Modifier.weight(1f))

        // Server URL (small, tappable)
        Row(
            Modifier.fillMaxWidth().padding(bottom = 22.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.Settings, null, tint = textDim, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                state.serverUrl.removePrefix("http://").removePrefix("https://"),
                color = textDim, fontSize = 11.5.sp,
                modifier = Modifier.clickable { showServerDialog = true }
            )
        }
    }

    // The dialog sits outside the Column because Dialog opens its own window. Clearing the flag
    // removes it, and the next open starts from state.serverUrl again.
    if (showServerDialog) {
        ServerDialog(
            state = state,
            onDismiss = { showServerDialog = false },
            onSave = { url -> vm.saveServer(url); showServerDialog = false }
        )
    }
}

@Composable
fun Label(text: String) {
    // Renders a small dim caption whose bottom padding separates it from the field placed under
    // it.
    Text(text, color = textDim, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 7.dp))
}

/**
 * The field is stateless. The caller owns value and does any filtering inside onValueChange, and
 * DarkField only forwards each edit.
 */
@Composable
fun DarkField(
    value: String, onValueChange: (String) -> Unit, placeholder: String,
    prefix: String? = null, keyboardType: KeyboardType = KeyboardType.Text, enabled: Boolean = true,
    singleLine: Boolean = true
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(surface1)
            .border(1.dp, line, RoundedCornerShape(15.dp))
            .padding(horizontal = 15.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (prefix != null) {
            Text(prefix, color = textDim, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(8.dp))
        }
        // The weight makes the input fill whatever width is left after the optional prefix.
        Box(modifier = Modifier.weight(1f)) {
            // BasicTextField has no placeholder of its own, so one is drawn first in the same Box.
            // The text field stacks on top of it, and the placeholder disappears once value is
            // non-empty.
            if (value.isEmpty()) {
                Text(placeholder, color = textDim.copy(alpha = 0.7f), fontSize = 15.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                singleLine = singleLine,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                textStyle = TextStyle(color = textMain, fontSize = 15.sp),
                cursorBrush = Brush.linearGradient(listOf(accent, accent2)),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
fun ServerDialog(state: UiState, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The URL is seeded from state.serverUrl only on first composition. Edits stay local, and a
    // change to state.serverUrl while the dialog is open does not overwrite them.
    var url by remember { mutableStateOf(state.serverUrl) }
    // Dismissing by tapping outside or pressing back calls onDismiss and discards the edited URL.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(22.dp))
                .background(surface2)
                .padding(20.dp)
        ) {
            Text("Server URL", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Emulator: http://10.0.2.2:8088\nPhone (same Wi-Fi): http://<LAN-IP>:8088",
                color = textDim, fontSize = 11.5.sp, lineHeight = 17.sp
            )
            Spacer(Modifier.height(12.dp))
            DarkField(value = url, onValueChange = { url = it }, placeholder = "http://10.0.2.2:8088")
            Spacer(Modifier.height(16.dp))
            Row {
                GhostButton(text = "Cancel", modifier = Modifier.weight(1f), onClick = onDismiss)
                Spacer(Modifier.width(10.dp))
                // The text is handed over exactly as typed, without trimming or a check that it is
                // a URL. In LoginScreen, onSave saves it and then closes the dialog.
                GradientButton(text = "Save", modifier = Modifier.weight(1f), onClick = { onSave(url) })
            }
        }
    }
}

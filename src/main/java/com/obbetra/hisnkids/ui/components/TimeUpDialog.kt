package com.obbetra.hisnkids.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties

/** The day's watch time is spent: only a parent's PIN ([onParentPinClick]) lets watching go on. */
@Composable
fun TimeUpDialog(onParentPinClick: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("انتهى وقت المشاهدة اليوم ⏰", fontWeight = FontWeight.ExtraBold) },
        text = { Text("أحسنت! حان وقت الراحة واللعب. نلتقي غداً") },
        confirmButton = { Button(onClick = onParentPinClick, content = timeUpParentPinLabel) },
    )
}

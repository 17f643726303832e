package com.obbetra.hisnkids.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Asks for the parent PIN. [onPinSubmitted] answers whether the PIN was right (the caller closes
 * the dialog then); a wrong one shows an error. [lockoutUntilTimestamp] is the wall-clock time
 * (ParentSettings.lockoutUntilTimestamp) until which entry is refused.
 */
@Composable
fun ParentPinDialog(
    onDismiss: () -> Unit,
    onPinSubmitted: (String) -> Boolean,
    lockoutUntilTimestamp: Long = 0L,
) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val lockedOut = lockoutUntilTimestamp > System.currentTimeMillis()
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = parentLockIcon,
        title = { Text("رمز ولي الأمر") },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(8); wrong = false },
                singleLine = true,
                enabled = !lockedOut,
                isError = wrong || lockedOut,
                supportingText = when {
                    lockedOut -> { { Text("محاولات كثيرة، انتظر قليلاً") } }
                    wrong -> { { Text("رمز غير صحيح") } }
                    else -> null
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        },
        confirmButton = {
            Button(onClick = { wrong = !onPinSubmitted(pin); pin = "" }, enabled = pin.isNotEmpty() && !lockedOut) {
                Text("تأكيد")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = parentPinCancelLabel) },
    )
}

package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.ui.MainViewModel
import com.obbetra.hisnkids.ui.components.AvatarHelper
import com.obbetra.hisnkids.ui.components.ChildAvatarView
import com.obbetra.hisnkids.ui.components.KidsBackdrop
import com.obbetra.hisnkids.ui.screens.ParentDashboardScreenLabels as Labels

/** A parent PIN is exactly 4 digits, entered the same way twice. */
internal fun pinAccepted(pin: String, confirm: String): Boolean =
    pin.length == 4 && pin.all { it in '0'..'9' } && pin == confirm

/** Shown when a PIN is refused. */
internal const val PIN_REFUSED = "الرقم السري 4 أرقام، ويجب أن يتطابق التأكيد"

/**
 * First start: the parent PIN (twice), the first child (name, birth year, avatar) and an optional
 * backup e-mail, then completeOnboarding.
 */
@Composable
fun OnboardingScreen(viewModel: MainViewModel) {
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var birthYear by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf(AvatarHelper.ALL_AVATARS.first().id) }
    var email by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    KidsBackdrop {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("⭐ حِصْن", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
            Card(shape = RoundedCornerShape(24.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PinField(pin, { pin = it }, Labels.newPinLabel)
                    PinField(confirm, { confirm = it }, Labels.confirmPinLabel)
                }
            }
            Card(shape = RoundedCornerShape(24.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChildFields(name, { name = it }, birthYear, { birthYear = it }, avatar, { avatar = it })
                }
            }
            Card(shape = RoundedCornerShape(24.dp)) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = Labels.backupEmailLabel,
                    placeholder = Labels.backupEmailPlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
            Button(
                onClick = {
                    val year = birthYear.toIntOrNull()
                    error = when {
                        !pinAccepted(pin, confirm) -> PIN_REFUSED
                        name.isBlank() || year == null -> CHILD_REFUSED
                        else -> null
                    }
                    if (error == null && year != null) {
                        viewModel.completeOnboarding(
                            pin,
                            ChildProfile(name = name.trim(), avatar = avatar, birthYear = year),
                            email.trim(),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = Labels.saveLabel,
            )
        }
    }
}

/** Shown when the child has no name or no birth year. */
internal const val CHILD_REFUSED = "اكتب اسم الطفل وسنة ميلاده"

@Composable
internal fun PinField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(4)) },
        label = label,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Name, birth year and avatar of a child, shared by onboarding and the add-child dialog. */
@Composable
internal fun ChildFields(
    name: String,
    onName: (String) -> Unit,
    birthYear: String,
    onBirthYear: (String) -> Unit,
    avatar: String,
    onAvatar: (String) -> Unit,
) {
    OutlinedTextField(
        value = name, onValueChange = onName, label = Labels.childNameLabel,
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = birthYear,
        onValueChange = { onBirthYear(it.filter(Char::isDigit).take(4)) },
        label = Labels.birthYearLabel,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AvatarHelper.ALL_AVATARS.take(4).forEach { AvatarChoice(it.id, avatar, onAvatar) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AvatarHelper.ALL_AVATARS.drop(4).forEach { AvatarChoice(it.id, avatar, onAvatar) }
    }
}

@Composable
private fun AvatarChoice(id: String, selected: String, onAvatar: (String) -> Unit) {
    ChildAvatarView(
        id,
        modifier = Modifier.alpha(if (id == selected) 1f else 0.4f).clickable { onAvatar(id) },
        size = 44.dp,
    )
}

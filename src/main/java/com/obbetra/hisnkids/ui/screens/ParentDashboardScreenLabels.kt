/*
 * Holds the parent dashboard's fixed Arabic text labels and Material icons as ready-made
 * composable lambdas, so screens can pass them straight into slot parameters instead of writing
 * inline content blocks. Each value is created once, when the object is first used, and the same
 * lambda instance is handed out on every recomposition. Lambdas with a RowScope receiver fit
 * row-based slots such as Material3 button content. The plain no-argument ones fit label, icon,
 * title and placeholder slots. None of them takes parameters or state, so apart from theme colors
 * everything they show is fixed.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ParentDashboardScreenLabels {
    /**
     * The RowScope receiver is never used inside the lambda. It exists only so the lambda's type
     * matches a row-shaped content slot.
     */
    internal val childModeLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "وضع الطفل")
    }

    internal val backToChildIcon: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "العودة للطفل"
        )
    }

    /**
     * The icon has no content description, so accessibility services read only the text that
     * follows it. In the row this places a 16 dp icon, then a 6 dp gap, then the text.
     */
    internal val addChildButtonContent: @Composable() (RowScope.() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "إضافة طفل")
    }

    internal val setActiveLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "تحديد كنشط")
    }

    /**
     * The tint is read from MaterialTheme at composition time, so it follows the error color of
     * whichever theme surrounds the place where the icon is shown.
     */
    internal val deleteKeywordIcon: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "حذف",
            tint = MaterialTheme.colorScheme.error
        )
    }

    internal val safeRecommendedLabel: @Composable() (() -> Unit) = { ->
        Text(text = "المحتوى الآمن والموثوق")
    }

    internal val allowedChannelsOnlyLabel: @Composable() (() -> Unit) = { ->
        Text(text = "القنوات المسموحة فقط")
    }

    internal val channelIdOrLinkLabel: @Composable() (() -> Unit) = { ->
        Text(text = "معرّف القناة Channel ID أو الرابط")
    }

    internal val channelNameLabel: @Composable() (() -> Unit) = { ->
        Text(text = "اسم القناة")
    }

    internal val allowChannelLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "السماح بالقناة")
    }

    internal val blockChannelLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "حظر القناة")
    }

    internal val blockedWordLabel: @Composable() (() -> Unit) = { ->
        Text(text = "أضف كلمة لحظرها")
    }

    internal val addKeywordLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إضافة")
    }

    /**
     * Like approveIcon, this icon has a null description, so a screen reader gets nothing from the
     * icon itself. Any spoken label has to come from the control that holds it.
     */
    internal val rejectIcon: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val approveIcon: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val resetTodayLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إعادة ضبط وقت اليوم")
    }

    internal val minutesLabel: @Composable() (() -> Unit) = { ->
        Text(text = "دقائق")
    }

    internal val saveLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "حفظ")
    }

    /**
     * This icon is 24 dp, unlike the 16 dp icons above, and it has its own description, so it is
     * announced by itself. Its tint follows the theme's primary color.
     */
    internal val playIcon: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "تشغيل",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val backupEmailLabel: @Composable() (() -> Unit) = { ->
        Text(text = "البريد الإلكتروني للنسخة الاحتياطية")
    }

    internal val backupEmailPlaceholder: @Composable() (() -> Unit) = { ->
        Text(text = "example@gmail.com")
    }

    internal val changeLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "تغيير")
    }

    internal val sendBackupLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إرسال")
    }

    internal val addChildDialogTitle: @Composable() (() -> Unit) = { ->
        Text(text = "إضافة طفل جديد")
    }

    internal val childNameLabel: @Composable() (() -> Unit) = { ->
        Text(text = "اسم الطفل")
    }

    internal val birthYearLabel: @Composable() (() -> Unit) = { ->
        Text(text = "سنة الميلاد")
    }

    /**
     * This duplicates [saveLabel] as a separate instance, so changing one
     * leaves the other untouched.
     */
    internal val saveRulesLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "حفظ")
    }

    /**
     * This shows the same text as addChildCancelLabel but is a separate lambda, so changing one
     * wording leaves the other as it is. addKeywordLabel and addChildConfirmLabel are the same
     * kind of pair.
     */
    internal val changePinCancelLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إلغاء")
    }

    internal val changePinTitle: @Composable() (() -> Unit) = { ->
        Text(text = "تغيير الرقم السري (PIN)")
    }

    /**
     * The four-digit count appears only in this text. Nothing in this object checks the PIN that
     * is entered.
     */
    internal val newPinLabel: @Composable() (() -> Unit) = { ->
        Text(text = "الرقم الجديد (4 أرقام)")
    }

    internal val confirmPinLabel: @Composable() (() -> Unit) = { ->
        Text(text = "تأكيد الرقم الجديد")
    }

    internal val addChildConfirmLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إضافة")
    }

    internal val addChildCancelLabel: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إلغاء")
    }
}

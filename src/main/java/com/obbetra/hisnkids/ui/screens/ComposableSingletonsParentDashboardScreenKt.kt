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

/**
 * Each value is a composable lambda that captures no state, so one shared instance serves every
 * call site and keeps the same identity across recompositions. Because nothing here can change at
 * runtime, any label that must vary with state belongs at the call site instead.
 */
internal object ComposableSingletonsParentDashboardScreenKt {
    /**
     * Lambdas typed with a RowScope receiver fill button content slots, where children are laid
     * out in a row. The plain lambdas fill label, placeholder, title or icon slots. Moving one to
     * the other kind of slot will not compile.
     */
    internal val lambda_323710226: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "وضع الطفل")
    }

    internal val lambda400818721: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "العودة للطفل"
        )
    }

    /**
     * The icon has a null description because the text beside it already names the action. The
     * 6.dp spacer keeps the 16.dp icon from touching the text.
     */
    internal val lambda1887123417: @Composable() (RowScope.() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "إضافة طفل")
    }

    internal val lambda1813223489: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "تحديد كنشط")
    }

    /**
     * The delete icon has no visible text, so its description is the only name a screen reader
     * announces. The error tint sets it apart from neutral actions.
     */
    internal val lambda_189178209: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "حذف",
            tint = MaterialTheme.colorScheme.error
        )
    }

    internal val lambda2044894678: @Composable() (() -> Unit) = { ->
        Text(text = "المحتوى الآمن والموثوق")
    }

    internal val lambda_1907352065: @Composable() (() -> Unit) = { ->
        Text(text = "القنوات المسموحة فقط")
    }

    internal val lambda_994894188: @Composable() (() -> Unit) = { ->
        Text(text = "معرّف القناة Channel ID أو الرابط")
    }

    internal val lambda_1606422133: @Composable() (() -> Unit) = { ->
        Text(text = "اسم القناة")
    }

    internal val lambda319373646: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "السماح بالقناة")
    }

    internal val lambda991567493: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "حظر القناة")
    }

    internal val lambda_1419363025: @Composable() (() -> Unit) = { ->
        Text(text = "أضف كلمة لحظرها")
    }

    internal val lambda289186565: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إضافة")
    }

    /**
     * Close and Check are decorative at 16.dp, so the surrounding control must supply any
     * accessible label.
     */
    internal val lambda1306101024: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val lambda1352990797: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val lambda_714698923: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إعادة ضبط وقت اليوم")
    }

    internal val lambda1862470837: @Composable() (() -> Unit) = { ->
        Text(text = "دقائق")
    }

    internal val lambda1736204831: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "حفظ")
    }

    /**
     * This icon is 24.dp rather than 16.dp and carries its own description, because it stands
     * alone without text.
     */
    internal val lambda1913440210: @Composable() (() -> Unit) = { ->
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = "تشغيل",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val lambda_973288254: @Composable() (() -> Unit) = { ->
        Text(text = "البريد الإلكتروني للنسخة الاحتياطية")
    }

    /**
     * This text is only a sample shown to the user and is never sent anywhere.
     */
    internal val lambda_1678148575: @Composable() (() -> Unit) = { ->
        Text(text = "example@gmail.com")
    }

    internal val lambda_622901183: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "تغيير")
    }

    internal val lambda849377410: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إرسال")
    }

    internal val lambda_446295251: @Composable() (() -> Unit) = { ->
        Text(text = "إضافة طفل جديد")
    }

    internal val lambda_545433090: @Composable() (() -> Unit) = { ->
        Text(text = "اسم الطفل")
    }

    internal val lambda1547810485: @Composable() (() -> Unit) = { ->
        Text(text = "سنة الميلاد")
    }

    /**
     * This duplicates the save label at lambda1736204831 as a separate instance, so changing one
     * leaves the other untouched.
     */
    internal val lambda_1687708713: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "حفظ")
    }

    internal val lambda1060640360: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إلغاء")
    }

    internal val lambda1076221251: @Composable() (() -> Unit) = { ->
        Text(text = "تغيير الرقم السري (PIN)")
    }

    internal val lambda_1997051758: @Composable() (() -> Unit) = { ->
        Text(text = "الرقم الجديد (4 أرقام)")
    }

    internal val lambda_1531010373: @Composable() (() -> Unit) = { ->
        Text(text = "تأكيد الرقم الجديد")
    }

    internal val lambda_1505285607: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إضافة")
    }

    internal val lambda_31155864: @Composable() (RowScope.() -> Unit) = { ->
        Text(text = "إلغاء")
    }
}

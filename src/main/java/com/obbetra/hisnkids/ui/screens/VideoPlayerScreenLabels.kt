/*
 * Holds the composable slot contents that the video player screen places into buttons and dialogs:
 * button labels, icon-and-text rows and dialog titles. Each entry is a lambda stored in a property
 * of a single object, so it is created once and the same instance is handed to every caller.
 * Entries with a RowScope receiver fit the row content slot of Material 3 buttons, while the plain
 * () -> Unit entries fit slots without a receiver, such as dialog titles. No state is shared, no
 * call order is needed, and all text is fixed in the code.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button contents, icons and dialog titles used by the video player screen.
internal object VideoPlayerScreenLabels {
  /**
   * The only icon here with a content description, because nothing else in this lambda names it.
   * The fixed tint overrides the surrounding content color, so theme changes do not recolor it.
   */
  val backIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "الرجوع", modifier = Modifier.size(28.dp), tint = Color(0xFF5A3B00));
    }

  /**
   * qualityDialogCloseLabel has identical text and weight. Editing one close label leaves the
   * other dialog unchanged.
   */
  val languageDialogCloseLabel: @Composable RowScope.() -> Unit = {
      Text(text = "إغلاق", fontWeight = FontWeight.Bold);
    }

  /**
   * Typography is read from MaterialTheme when this composes, so it follows the active theme.
   * ExtraBold overrides that style's weight.
   */
  val audioLanguageDialogTitle: @Composable () -> Unit = {
      Text(
        text = "لغة الصوت / الدبلجة 🎙️",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.ExtraBold,
      );
    }

  /**
   * The four block and allow labels share a 12 sp size that is set directly rather than through a
   * theme style, so they stay equal only while each is edited by hand.
   */
  val blockChannelLabel: @Composable RowScope.() -> Unit = {
      Text(text = "حظر القناة", fontSize = 12.sp);
    }

  val allowChannelLabel: @Composable RowScope.() -> Unit = {
      Text(text = "السماح بالقناة", fontSize = 12.sp);
    }

  val blockVideoLabel: @Composable RowScope.() -> Unit = {
      Text(text = "حظر الفيديو", fontSize = 12.sp);
    }

  val allowVideoLabel: @Composable RowScope.() -> Unit = {
      Text(text = "السماح بالفيديو", fontSize = 12.sp);
    }

  /**
   * The icon has a null description because the text beside it names the action. The 6 dp spacer
   * separates the two inside the button's row.
   */
  val downloadButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Filled.FileDownload,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      );
      Spacer(modifier = Modifier.width(6.dp));
      Text(text = "تحميل", fontWeight = FontWeight.Bold);
    }

  /**
   * Uses a smaller 16 dp icon, a 4 dp gap and 12 sp text, unlike downloadButtonContent, which
   * keeps the longer label compact.
   */
  val deleteDownloadButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
      );
      Spacer(modifier = Modifier.width(4.dp));
      Text(text = "حذف لتوفير المساحة", fontSize = 12.sp, fontWeight = FontWeight.Bold);
    }

  /**
   * Its wording differs from failedChooseAnotherLabel and unavailableChooseAnotherLabel, so the
   * blocked case reads differently from the failure cases.
   */
  val blockedChooseAnotherLabel: @Composable RowScope.() -> Unit = {
      Text(text = "اختيار فيديو آخر");
    }

  /**
   * Same text as [unavailableChooseAnotherLabel]; both are kept as separate instances, so changing one label
   * does not change the other.
   */
  val failedChooseAnotherLabel: @Composable RowScope.() -> Unit = {
      Text(text = "اختيار مقطع آخر");
    }

  /**
   * The gap matches downloadButtonContent at 6 dp, but the icon is 16 dp rather than 18 dp.
   */
  val retryWithIconContent: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
      );
      Spacer(modifier = Modifier.width(6.dp));
      Text(text = "إعادة المحاولة");
    }

  /**
   * Plain text with no size or weight set, so it takes its styling from the slot it is placed in.
   */
  val continueWatchingLabel: @Composable RowScope.() -> Unit = {
      Text(text = "تابع المشاهدة");
    }

  val askParentLabel: @Composable RowScope.() -> Unit = {
      Text(text = "اطلب من ولي الأمر");
    }

  /**
   * Text-only retry label, unlike the icon-plus-text [retryWithIconContent]; the two are not
   * interchangeable.
   */
  val retryLabel: @Composable RowScope.() -> Unit = {
      Text(text = "إعادة المحاولة");
    }

  val unavailableChooseAnotherLabel: @Composable RowScope.() -> Unit = {
      Text(text = "اختيار مقطع آخر");
    }

  /**
   * Styled the same as audioLanguageDialogTitle; both must be edited together if the two dialogs
   * should keep matching.
   */
  val qualityDialogTitle: @Composable () -> Unit = {
      Text(
        text = "جودة تشغيل الفيديو 🎬",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.ExtraBold,
      );
    }

  /**
   * A separate instance from languageDialogCloseLabel, so the quality dialog's close text can
   * change on its own.
   */
  val qualityDialogCloseLabel: @Composable RowScope.() -> Unit = {
      Text(text = "إغلاق", fontWeight = FontWeight.Bold);
    }
}

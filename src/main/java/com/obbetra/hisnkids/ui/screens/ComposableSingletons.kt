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
internal object `ComposableSingletons$VideoPlayerScreenKt` {
  /**
   * Held as properties so each screen recomposition reuses the same lambda instance instead of
   * allocating a new one; the back icon is 28dp with a fixed dark brown tint, independent of the
   * theme.
   */
  private var `lambda_1227307320`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "الرجوع", modifier = Modifier.size(28.dp), tint = Color(0xFF5A3B00));
    }

  /**
   * RowScope receiver means this content is only usable inside a Row-based slot such as a button's
   * content parameter, not a plain composable slot.
   */
  private var `lambda_961374774`: @Composable RowScope.() -> Unit = {
      Text(text = "إغلاق", fontWeight = FontWeight.Bold);
    }

  /**
   * Plain () -> Unit rather than RowScope, so it fits a dialog title slot; the audio-language
   * dialog and the quality dialog below share the same titleLarge plus ExtraBold styling.
   */
  private var `lambda_728307037`: @Composable () -> Unit = {
      Text(
        text = "لغة الصوت / الدبلجة 🎙️",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.ExtraBold,
      );
    }

  /**
   * The four channel and video block/allow labels all use 12sp, so the paired buttons keep
   * matching text size when shown side by side.
   */
  private var `lambda_1508731987`: @Composable RowScope.() -> Unit = {
      Text(text = "حظر القناة", fontSize = 12.sp);
    }

  private var `lambda_1526038308`: @Composable RowScope.() -> Unit = {
      Text(text = "السماح بالقناة", fontSize = 12.sp);
    }

  private var `lambda_369136486`: @Composable RowScope.() -> Unit = {
      Text(text = "حظر الفيديو", fontSize = 12.sp);
    }

  private var `lambda_318289635`: @Composable RowScope.() -> Unit = {
      Text(text = "السماح بالفيديو", fontSize = 12.sp);
    }

  /**
   * The icon has no content description because the text beside it already names the action; a 6dp
   * spacer separates the 18dp icon from the label.
   */
  private var `lambda_1829135838`: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Filled.FileDownload,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      );
      Spacer(modifier = Modifier.width(6.dp));
      Text(text = "تحميل", fontWeight = FontWeight.Bold);
    }

  /**
   * Smaller 16dp icon, 4dp gap and 12sp text keep this longer label compact within its button.
   */
  private var `lambda_957284290`: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
      );
      Spacer(modifier = Modifier.width(4.dp));
      Text(text = "حذف لتوفير المساحة", fontSize = 12.sp, fontWeight = FontWeight.Bold);
    }

  private var `lambda_1792809333`: @Composable RowScope.() -> Unit = {
      Text(text = "اختيار فيديو آخر");
    }

  /**
   * Same text as the lambda at 107; both are kept as separate instances, so changing one label
   * does not change the other.
   */
  private var `lambda_1570340221`: @Composable RowScope.() -> Unit = {
      Text(text = "اختيار مقطع آخر");
    }

  private var `lambda_1919970953`: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
      );
      Spacer(modifier = Modifier.width(6.dp));
      Text(text = "إعادة المحاولة");
    }

  private var `lambda_101442617`: @Composable RowScope.() -> Unit = {
      Text(text = "تابع المشاهدة");
    }

  private var `lambda_257591188`: @Composable RowScope.() -> Unit = {
      Text(text = "اطلب من ولي الأمر");
    }

  /**
   * Text-only retry label, unlike the icon-plus-text retry content at 85; the two are not
   * interchangeable.
   */
  private var `lambda_100165061`: @Composable RowScope.() -> Unit = {
      Text(text = "إعادة المحاولة");
    }

  private var `lambda_375459878`: @Composable RowScope.() -> Unit = {
      Text(text = "اختيار مقطع آخر");
    }

  private var `lambda_227401882`: @Composable () -> Unit = {
      Text(
        text = "جودة تشغيل الفيديو 🎬",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.ExtraBold,
      );
    }

  private var `lambda_412393983`: @Composable RowScope.() -> Unit = {
      Text(text = "إغلاق", fontWeight = FontWeight.Bold);
    }

  /**
   * The getters return the stored instance, so every caller shares one lambda per label; a "_" in
   * a getter name stands where the lambda's id has a minus sign.
   */
  fun `getLambda$1570340221$app`(): @Composable RowScope.() -> Unit = `lambda_1570340221`

  fun `getLambda$_1792809333$app`(): @Composable RowScope.() -> Unit = `lambda_1792809333`

  fun `getLambda$1919970953$app`(): @Composable RowScope.() -> Unit = `lambda_1919970953`

  fun `getLambda$_728307037$app`(): @Composable () -> Unit = `lambda_728307037`

  fun `getLambda$_961374774$app`(): @Composable RowScope.() -> Unit = `lambda_961374774`

  fun `getLambda$1227307320$app`(): @Composable () -> Unit = `lambda_1227307320`

  fun `getLambda$227401882$app`(): @Composable () -> Unit = `lambda_227401882`

  fun `getLambda$257591188$app`(): @Composable RowScope.() -> Unit = `lambda_257591188`

  fun `getLambda$375459878$app`(): @Composable RowScope.() -> Unit = `lambda_375459878`

  fun `getLambda$_412393983$app`(): @Composable RowScope.() -> Unit = `lambda_412393983`

  fun `getLambda$100165061$app`(): @Composable RowScope.() -> Unit = `lambda_100165061`

  fun `getLambda$_101442617$app`(): @Composable RowScope.() -> Unit = `lambda_101442617`

  fun `getLambda$_1526038308$app`(): @Composable RowScope.() -> Unit = `lambda_1526038308`

  fun `getLambda$_369136486$app`(): @Composable RowScope.() -> Unit = `lambda_369136486`

  fun `getLambda$1508731987$app`(): @Composable RowScope.() -> Unit = `lambda_1508731987`

  fun `getLambda$1829135838$app`(): @Composable RowScope.() -> Unit = `lambda_1829135838`

  fun `getLambda$318289635$app`(): @Composable RowScope.() -> Unit = `lambda_318289635`

  fun `getLambda$957284290$app`(): @Composable RowScope.() -> Unit = `lambda_957284290`
}

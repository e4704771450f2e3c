/*
 * Takes the result of the image-extraction script and chooses which image URL, if any, to offer in
 * a save-or-scan dialog. A URL from the script wins. Otherwise fallbackUrl from the hit test is
 * used when it is a data:image or blob: URL, or when its path ends in a listed image extension.
 * With no usable URL, a toast is shown unless silent is set.
 */
package app.web

import android.net.Uri
import android.webkit.ValueCallback
import android.widget.Toast
import cn.xxyxx.app.MainActivity
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import java.util.Locale

class HitTestCallback(val activity: MainActivity, val fallbackUrl: String?, val silent: Boolean) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        var imageUrl: String? = null
        // evaluateJavascript returns JSON text, so a string arrives quoted and a missing value as
        // "null". Wrapping it in brackets lets JSONArray unquote it, so "/p/a.png" with quotes
        // becomes /p/a.png.
        if (result != null && !result.isBlank() && result != "null") {
            imageUrl = try {
                val arr = JSONArray("[$result]")
                val value = arr.optString(0)
                if (value.isNullOrBlank()) null else value
            } catch (ignored: Exception) {
                null
            }
        }
        if (imageUrl.isNullOrBlank()) {
            imageUrl = fallbackUrl
            if (!imageUrl.isNullOrBlank() && !imageUrl.startsWith("data:image/") && !imageUrl.startsWith("blob:")) {
                // Only the lowercased path is compared and the query is ignored. For example,
                // /x/Photo.JPG?size=2 matches if IMAGE_EXTENSIONS holds a lowercase .jpg entry.
                val pathLower = Uri.parse(imageUrl).path?.lowercase(Locale.ROOT).orEmpty()
                if (MainActivity.IMAGE_EXTENSIONS.none { pathLower.endsWith(it) }) {
                    imageUrl = null
                }
            }
        }
        if (!imageUrl.isNullOrBlank()) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("图片")
            // Item indexes 0 and 1 match the which values handled by type 0 in
            // QrDialogClickListener.
            builder.setItems(arrayOf<CharSequence>("保存图片", "识别二维码"), QrDialogClickListener(activity, imageUrl, 0))
            builder.setNegativeButton("取消", null)
            builder.create().show()
            return
        }
        if (!silent) {
            Toast.makeText(activity, "未找到可保存的图片", Toast.LENGTH_SHORT).show()
        }
    }
}

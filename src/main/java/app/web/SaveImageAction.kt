/*
 * Picks a MIME type and file extension for the image bytes, builds a timestamped file name, and
 * hands the actual write to ImageSaver on a new thread.
 */
package app.web

import android.net.Uri
import cn.xxyxx.app.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 按图片类型生成文件名，并在后台线程保存图片。 */
internal class SaveImageAction(
    private val activity: MainActivity,
    private val mimeType: String?,
    private val url: String?,
    private val bytes: ByteArray
) : () -> Unit {
    override fun invoke() {
        val mime = mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it.startsWith("image/") }
            ?: guessMimeTypeFromUrl()
        // Millisecond precision keeps two saves made in the same second from getting the same
        // name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        val extension = when (mime) {
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "image/bmp" -> "bmp"
            "image/heic", "image/heif" -> "heic"
            "image/svg+xml" -> "svg"
            "image/avif" -> "avif"
            else -> "jpg"
        }
        val fileName = "xxyxx_$timestamp.$extension"
        Thread(ImageSaver(activity, fileName, mime, bytes)).start()
    }

    /** 按 URL 路径的扩展名推断图片类型，无法识别时按 JPEG 处理。 */
    private fun guessMimeTypeFromUrl(): String {
        // Only the path is checked, so a query or fragment does not hide the extension:
        // "a.png?x=1" still matches .png.
        val path = url?.let { Uri.parse(it).path }?.lowercase(Locale.ROOT) ?: ""
        return when {
            path.endsWith(".png") -> "image/png"
            path.endsWith(".gif") -> "image/gif"
            path.endsWith(".webp") -> "image/webp"
            path.endsWith(".bmp") -> "image/bmp"
            path.endsWith(".heic") -> "image/heic"
            path.endsWith(".svg") -> "image/svg+xml"
            else -> "image/jpeg"
        }
    }
}

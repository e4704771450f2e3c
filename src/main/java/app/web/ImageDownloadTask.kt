/*
 * Downloads an image on a background thread, sending the WebView's user agent, its cookies and the
 * current page as referer. The size is capped at 30 MB and the MIME type comes from the response.
 * Success and failure are both posted to the UI thread, and the connection is disconnected in
 * every case.
 */
package app.web

import android.webkit.CookieManager
import cn.xxyxx.app.MainActivity
import cn.xxyxx.app.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** 在后台线程下载图片字节，完成或失败后在主线程回调。 */
internal class ImageDownloadTask(
    private val activity: MainActivity,
    private val requestUrl: String,
    private val fallbackMime: String?,
    private val onError: (String) -> Unit,
    private val onSuccess: (ByteArray, String?) -> Unit
) : Runnable {
    override fun run() {
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection()
            val responseCode = connection.responseCode
            // Non-2xx codes become an IOException, so onError receives a message such as "HTTP
            // 404".
            if (responseCode !in 200..299) {
                throw IOException("HTTP $responseCode")
            }
            // 图片大小上限 30 MB
            if (connection.contentLength > 31457280L) {
                throw IOException("图片过大")
            }
            val bytes = connection.inputStream.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var total = 0L
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) {
                        break
                    }
                    total += count
                    // The count is checked before each write, so the buffer never holds more than
                    // the cap, and a stream one byte over fails here.
                    if (total > 31457280L) {
                        throw IOException("图片过大")
                    }
                    out.write(buffer, 0, count)
                }
                out.toByteArray()
            }
            if (bytes.isEmpty()) {
                throw IOException("图片内容为空")
            }
            // Example: "image/PNG; charset=x" becomes "image/png", while a non-image type such as
            // text/html falls back to fallbackMime.
            val mime = connection.contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.takeIf { it.startsWith("image/") }
                ?: fallbackMime
            activity.runOnUiThread { onSuccess(bytes, mime) }
        } catch (err: Exception) {
            activity.runOnUiThread { onError(err.message ?: "网络异常") }
        } finally {
            connection?.disconnect()
        }
    }

    /** 建立带 Cookie、Referer 和 UA 的下载连接。 */
    private fun openConnection(): HttpURLConnection {
        val connection = URL(requestUrl).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.setRequestProperty("User-Agent", activity.webView.settings.userAgentString ?: "Mozilla/5.0")
        CookieManager.getInstance().getCookie(requestUrl)?.let { cookies ->
            connection.setRequestProperty("Cookie", cookies)
        }
        // Referer is the current page URL, or the configured target URL when the WebView has no
        // page loaded.
        connection.setRequestProperty("Referer", activity.webView.url ?: activity.getString(R.string.target_url))
        connection.setRequestProperty("Accept", "image/webp,image/*,*/*;q=0.8")
        return connection
    }
}

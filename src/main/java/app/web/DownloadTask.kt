/*
 * Builds and queues an Android DownloadManager request for a URL handed over by the web view. It
 * sends the web view's cookies and user agent along, so the server sees the same session. The
 * class is a no-argument function, so calling it does all the work at once. It names the file from
 * the Content-Disposition, URL and MIME type, saves it to the public Downloads folder, and shows a
 * toast when the download starts or when any exception occurs.
 */
package app.web

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import cn.xxyxx.app.MainActivity

class DownloadTask(
    private val activity: MainActivity,
    private val url: String?,
    private val userAgent: String?,
    private val contentDisposition: String?,
    private val mimeType: String?
) : () -> Unit {

    override fun invoke() {
        // A null or blank URL returns without a toast, so the user gets no feedback.
        if (url.isNullOrBlank()) return
        try {
            // guessFileName tries the Content-Disposition header first and then the URL, using the
            // MIME type to pick an extension. The result serves as both the notification title and
            // the saved file name.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)

            // Forward the WebView's cookies and user agent to the download request
            val cookies = CookieManager.getInstance().getCookie(url)
            // getCookie returns null when no cookies are stored for this URL, and then no Cookie
            // header is sent.
            if (cookies != null) request.addRequestHeader("Cookie", cookies)
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent)

            request.setTitle(fileName)
            request.setDescription("正在下载…")
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            request.allowScanningByMediaScanner()

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Queuing only hands the request to the system service. Later network failures show in
            // the system notification, not in this toast.
            dm.enqueue(request)
            Toast.makeText(activity, "已开始下载", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception, such as a URI that DownloadManager rejects, is reported here instead
            // of crashing. A null message prints as "null".
            Toast.makeText(activity, "下载失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Routes WebView download requests by URL and MIME type. Images, including data:image URLs, go to
 * the activity's loadImageData with ImageDataCallback and ErrorToaster handlers. Other URLs that
 * are not data: or blob: become a DownloadTask. The remaining data: and blob: URLs are refused
 * with a toast. On Android 9 and lower a DownloadTask also needs WRITE_EXTERNAL_STORAGE, and
 * FileChooserResultHandler's permission branch later runs or drops the parked task.
 */
package app.web

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.DownloadListener
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.xxyxx.app.MainActivity

class DownloadHandler(val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
    ) {
        // The MIME type is checked first, so an image served over http(s) also takes the image
        // path instead of DownloadTask. A data:image URL qualifies even when mimeType is null.
        if ((mimeType != null && mimeType.startsWith("image/")) || url.startsWith("data:image/")) {
            Toast.makeText(activity, "正在保存图片…", Toast.LENGTH_SHORT).show()
            activity.loadImageData(url, mimeType, ImageDataCallback(activity, url), ErrorToaster(activity, 1))
            return
        } else if (!url.startsWith("data:") && !url.startsWith("blob:")) {
            val onDownload = DownloadTask(activity, url, userAgent, contentDisposition, mimeType)
            // The runtime storage permission is checked only up to API 28, and on later versions
            // the task runs at once.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    // The download is parked in pendingPermissionAction, and the permission result
                    // invokes it only when granted.
                    activity.pendingPermissionAction = onDownload
                    activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    return
                }
            }
            onDownload.invoke()
        } else {
            Toast.makeText(activity, "暂不支持该类型文件下载", Toast.LENGTH_SHORT).show()
        }
    }
}

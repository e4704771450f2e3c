/*
 * Handles dialog item clicks in three modes chosen by type. Type 0 serves the image dialog from
 * HitTestCallback, starting either an image save or a QR scan through loadImageData with different
 * success handlers. Type 1 is the default of the two-argument constructor and opens content as a
 * link, either inside the WebView or externally. Any other type copies content to the clipboard as
 * plain text.
 */
package app.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.widget.Toast
import cn.xxyxx.app.MainActivity

class QrDialogClickListener(val activity: MainActivity, val content: String, val type: Int) : DialogInterface.OnClickListener {
    constructor(activity: MainActivity, content: String) : this(activity, content, 1)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> {
                // which is the tapped item index, with 0 the save entry and 1 the scan entry. Both
                // use ErrorToaster, but with type arguments 1 and 0 respectively.
                if (which == 0) {
                    Toast.makeText(activity, "正在保存图片…", Toast.LENGTH_SHORT).show()
                    activity.loadImageData(content, null, ImageDataCallback(activity, content), ErrorToaster(activity, 1))
                } else if (which == 1) {
                    Toast.makeText(activity, "正在识别二维码…", Toast.LENGTH_SHORT).show()
                    activity.loadImageData(content, null, ScanLauncher(activity), ErrorToaster(activity, 0))
                }
                // Any other index reaches this return and does nothing.
                return
            }
            1 -> {
                val uri = Uri.parse(content)
                val host = uri.host
                // Hosts accepted by isTrustedHost load in the app's WebView, and all others go to
                // openExternalLink. host is null for content that is not a hierarchical URI, such
                // as plain text.
                if (MainActivity.isTrustedHost(host)) {
                    // content is passed to loadUrl exactly as given, not the parsed Uri.
                    activity.webView.loadUrl(content)
                } else {
                    activity.openExternalLink(uri)
                }
                return
            }
            else -> {
                val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("二维码内容", content)
                // Replaces whatever primary clip the clipboard held before.
                manager.setPrimaryClip(clipData)
                Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

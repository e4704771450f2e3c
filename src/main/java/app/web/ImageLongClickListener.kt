/*
 * Long-press handler for the activity's WebView that always runs the image-extraction script and
 * leaves the dialog to HitTestCallback.
 */
package app.web

import android.view.View
import android.webkit.WebView.HitTestResult
import cn.xxyxx.app.MainActivity

class ImageLongClickListener(val activity: MainActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val result = activity.webView.hitTestResult
        val type = result.type
        val extra = result.extra
        // For an image hit, the hit-test URL is passed as fallback and a miss is reported.
        // Otherwise the script still runs silently, and returning false leaves the press
        // unconsumed.
        return if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            activity.webView.evaluateJavascript(MainActivity.IMAGE_EXTRACT_SCRIPT, HitTestCallback(activity, extra, silent = false))
            true
        } else {
            activity.webView.evaluateJavascript(MainActivity.IMAGE_EXTRACT_SCRIPT, HitTestCallback(activity, null, silent = true))
            false
        }
    }
}

/*
 * Click listener whose action depends on type. Only type 0 does anything: it treats target as
 * MainActivity and retries a failed page load.
 */
package app.web

import android.view.View
import cn.xxyxx.app.MainActivity
import cn.xxyxx.app.R

class ViewClickHandler(val type: Int, val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                val activity = target as MainActivity
                activity.errorView.visibility = View.GONE
                // Reloads failedUrl when it is set, and otherwise the target_url string resource.
                val targetUrl = activity.failedUrl ?: activity.getString(R.string.target_url)
                activity.webView.loadUrl(targetUrl)
            }
        }
    }
}

/*
 * Shows the progress bar from page start to finish and hides the error view on each new load.
 * After each page it stops the pull-to-refresh spinner, flushes cookies and injects the touch
 * tracker script. MainActivity decides whether a main-frame navigation is handled outside the
 * WebView.
 */
package app.web

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.xxyxx.app.MainActivity

/** 页面开始到结束期间集中管理加载动画、错误状态和外部 URI 跳转。 */
class LoadStateClient internal constructor(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        // Subframe navigations always stay in the WebView; only top-level ones can be handed to an
        // external handler.
        if (!request.isForMainFrame) {
            return false
        }
        return MainActivity.handleExternalUri(activity, uri)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // This legacy overload has no frame information, so every URL goes to handleExternalUri.
        val uri = url?.let { Uri.parse(it) } ?: return false
        return MainActivity.handleExternalUri(activity, uri)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.errorView.visibility = View.GONE
        activity.progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.progressBar.visibility = View.GONE
        activity.swipeRefreshLayout.isRefreshing = false
        // 确保写入
        CookieManager.getInstance().flush()
        // The script is injected after every finished page, because a new page does not keep
        // scripts from the previous one.
        view?.evaluateJavascript(MainActivity.TOUCH_TRACKER_SCRIPT, null)
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // ERROR_UNKNOWN is ignored here and in the newer overload, so only specific failures show
        // the error page.
        if (errorCode == WebViewClient.ERROR_UNKNOWN) {
            return
        }
        MainActivity.showLoadError(activity, failingUrl)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures, such as a broken image, are ignored, while a null error still
        // shows the error page.
        if (request?.isForMainFrame == true) {
            if (error == null || error.errorCode != WebViewClient.ERROR_UNKNOWN) {
                MainActivity.showLoadError(activity, request.url.toString())
            }
        }
    }
}

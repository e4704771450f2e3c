/*
 * Takes over every navigation. URLs whose host passes isTrustedHost are loaded in the app's
 * WebView, and all others go to openExternalLink. Both overloads always return true.
 */
package app.web

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.xxyxx.app.MainActivity

/** 兼容旧 WebViewClient 回调，把站内和站外链接分别交给不同入口处理。 */
internal class NavigationClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is swallowed rather than passed on to the WebView.
        val uri = request?.url ?: return true
        if (MainActivity.isTrustedHost(uri.host)) {
            // 直接加载目标 URL
            activity.webView.loadUrl(uri.toString())
        } else {
            // 站外链接交给外部处理
            activity.openExternalLink(uri)
        }
        return true
    }

    @Deprecated("兼容旧版回调")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return true
        if (MainActivity.isTrustedHost(uri.host)) {
            // 站内链接在当前 WebView 中加载
            activity.webView.loadUrl(uri.toString())
        } else {
            // 站外链接交给外部处理
            activity.openExternalLink(uri)
        }
        return true
    }
}

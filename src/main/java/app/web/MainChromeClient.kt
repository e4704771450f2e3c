/*
 * Routes WebView chrome events into the activity's shared views and fields: the progress bar, a
 * full-screen custom view, a pending file-chooser callback, and popup windows. onShowCustomView
 * sets customView and customViewCallback, and onHideCustomView clears them. While one view is
 * shown, a second show request is refused. fileChooserCallback holds at most one pending request,
 * and each new request first answers the previous one.
 */
package app.web

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import cn.xxyxx.app.MainActivity

class MainChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        activity.progressBar.progress = newProgress
        // Progress below 100, such as 40, only moves the bar. This method hides the bar but never
        // shows it again.
        if (newProgress >= 100) activity.progressBar.visibility = View.GONE
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A view is already in full screen, so the new one is hidden at once and the existing
        // state is kept.
        if (activity.customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        activity.customView = view
        activity.customViewCallback = callback
        view?.let { activity.rootLayout.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
        // INVISIBLE keeps the web view's layout and scroll state while the custom view covers the
        // root layout.
        activity.webView.visibility = View.INVISIBLE
        // Immersive sticky mode hides the status and navigation bars. A swipe shows them only
        // briefly.
        activity.window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    override fun onHideCustomView() {
        activity.customView?.let { activity.rootLayout.removeView(it) }
        activity.customView = null
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
        activity.webView.visibility = View.VISIBLE
        // Resetting to LAYOUT_STABLE alone drops the full-screen flags set in onShowCustomView.
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // The previous request is answered with null, which reads as a cancel, before it is
        // replaced.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = filePathCallback
        return try {
            val intent = fileChooserParams?.createIntent() ?: return false
            activity.fileChooserLauncher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // No app can handle the intent, so the stored callback is dropped. Returning false
            // tells the WebView that no chooser opened.
            activity.fileChooserCallback = null
            false
        }
    }

    /** Handle window.open() / target="_blank" by loading in a new WebView */
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean {
        // Without a WebViewTransport in the message, no window is created and the request is
        // declined.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val newWebView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            webViewClient = NavigationClient(activity)
        }
        // The new web view gets JavaScript and NavigationClient. This method does not add it to
        // any layout.
        transport.webView = newWebView
        resultMsg?.sendToTarget()
        return true
    }
}

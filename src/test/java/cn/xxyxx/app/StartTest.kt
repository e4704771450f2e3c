/*
 * Tests MainActivity's start and the clients it installs under Robolectric: load progress, error
 * page and retry, link routing, pop-up windows and fullscreen video. Each test starts a fresh
 * activity and calls the WebViewClient or WebChromeClient callbacks directly, as the engine would.
 * It then checks the views, the URL last loaded or the activity last started.
 */
package cn.xxyxx.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.web.DownloadHandler
import app.web.LoadStateClient
import app.web.MainChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, load state, load errors, link routing, new windows and fullscreen video. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensTheSiteAndSwipeReloads() {
        val a = startApp()
        assertTrue(a.webView.settings.javaScriptEnabled)
        assertTrue(a.webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(a.web.webViewClient is LoadStateClient)
        assertTrue(a.web.webChromeClient is MainChromeClient)
        assertTrue(a.web.downloadListener is DownloadHandler)
        assertEquals("https://xxyxx.cn/", a.web.lastLoadedUrl)
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection; the test breaks if the library renames it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(a.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, a.web.reloadInvocations)
    }

    @Test
    fun pageLoadShowsProgressAndInjectsTheTouchTracker() {
        val a = startApp()
        // Refreshing is set first so that onPageFinished clearing it can be seen.
        a.swipeRefreshLayout.isRefreshing = true
        a.web.webViewClient.onPageStarted(a.webView, "https://xxyxx.cn/", null)
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        a.web.webChromeClient.onProgressChanged(a.webView, 40)
        assertEquals(40, a.progressBar.progress)
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        // At 100 the progress bar hides.
        a.web.webChromeClient.onProgressChanged(a.webView, 100)
        assertEquals(View.GONE, a.progressBar.visibility)
        a.web.webViewClient.onPageFinished(a.webView, "https://xxyxx.cn/")
        assertFalse(a.swipeRefreshLayout.isRefreshing)
        // Each finished page gets the touch tracker, which IMAGE_EXTRACT_SCRIPT needs for the last
        // touched point.
        assertEquals(MainActivity.TOUCH_TRACKER_SCRIPT, a.web.lastEvaluatedJavascript)
    }

    @Test
    fun mainFrameErrorShowsRetryThatLoadsTheFailedUrl() {
        val a = startApp()
        val client = a.web.webViewClient
        // A subresource error and a main-frame ERROR_UNKNOWN both leave the error view hidden;
        // only the host-lookup failure on the main frame shows it.
        client.onReceivedError(a.webView, request("https://xxyxx.cn/a.css", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        client.onReceivedError(a.webView, request("https://xxyxx.cn/a"), error(WebViewClient.ERROR_UNKNOWN))
        assertEquals(View.GONE, a.errorView.visibility)
        client.onReceivedError(a.webView, request("https://xxyxx.cn/a"), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(View.VISIBLE, a.errorView.visibility)
        assertEquals("https://xxyxx.cn/a", a.failedUrl)
        // Retry hides the error view and reloads the failed URL.
        a.findViewById<View>(R.id.retryButton)!!.performClick()
        assertEquals(View.GONE, a.errorView.visibility)
        assertEquals("https://xxyxx.cn/a", a.web.lastLoadedUrl)
    }

    @Test
    @Suppress("DEPRECATION")
    fun retryWithoutAFailedUrlLoadsTheSite() {
        val a = startApp()
        // The deprecated callback also ignores ERROR_UNKNOWN.
        a.web.webViewClient.onReceivedError(a.webView, WebViewClient.ERROR_UNKNOWN, "x", "https://xxyxx.cn/b")
        assertEquals(View.GONE, a.errorView.visibility)
        // Even after another page has loaded, a timeout with no failing URL makes retry go back to
        // target_url.
        a.webView.loadUrl("https://xxyxx.cn/other")
        a.web.webViewClient.onReceivedError(a.webView, WebViewClient.ERROR_TIMEOUT, "x", null)
        assertEquals(View.VISIBLE, a.errorView.visibility)
        a.findViewById<View>(R.id.retryButton)!!.performClick()
        assertEquals("https://xxyxx.cn/", a.web.lastLoadedUrl)
    }

    @Test
    fun webLinksStayAndOtherSchemesOpenOutside() {
        val a = startApp()
        val client = a.web.webViewClient
        // http and https links stay in the WebView whatever the host, and a tel: link leaves only
        // when it comes from the main frame.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://other.com/")))
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("tel:10086", mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("tel:10086")))
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("tel:10086", opened.dataString)
        // With activity checking on, starting an activity that nothing resolves throws, which
        // takes the toast branch of openExternalLink.
        shadowOf(a.application).checkActivities(true)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "weixin://dl/chat"))
        assertEquals("没有可以打开此链接的应用", toast())
    }

    @Test
    fun trustedHostIsTheSitesOwn() {
        // startApp runs onCreate, which sets the site host that the checks compare against.
        startApp()
        assertTrue(MainActivity.isTrustedHost("xxyxx.cn"))
        assertTrue(MainActivity.isTrustedHost("m.XXYXX.cn"))
        // A host that merely ends in the same letters, or carries the site name as a prefix of
        // another domain, is refused.
        assertFalse(MainActivity.isTrustedHost("evilxxyxx.cn"))
        assertFalse(MainActivity.isTrustedHost("xxyxx.cn.evil.com"))
        assertFalse(MainActivity.isTrustedHost(null))
    }

    @Test
    fun newWindowLoadsTheSiteInPlaceAndOtherHostsOutside() {
        val a = startApp()
        val transport = a.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // onCreateWindow returns true and hands a new WebView back through the transport in the
        // message.
        assertTrue(a.web.webChromeClient.onCreateWindow(a.webView, false, true, message))
        val popup = transport.webView
        val client = shadowOf(popup).webViewClient
        // The pop-up never loads links itself: the site's own hosts go to the main WebView and
        // others to an outside activity, and both return true.
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://www.xxyxx.cn/p")))
        assertEquals("https://www.xxyxx.cn/p", a.web.lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(popup, request("https://other.com/x")))
        assertEquals("https://other.com/x", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun fullscreenVideoCoversThePageUntilHidden() {
        val a = startApp()
        val video = View(a)
        var hidden = 0
        // Showing a custom view puts it on rootLayout and makes the WebView invisible.
        a.web.webChromeClient.onShowCustomView(video) { hidden++ }
        assertSame(a.rootLayout, video.parent)
        assertEquals(View.INVISIBLE, a.webView.visibility)
        // Hiding removes it, shows the WebView again and calls the callback exactly once.
        a.web.webChromeClient.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, a.webView.visibility)
        assertEquals(1, hidden)
    }
}

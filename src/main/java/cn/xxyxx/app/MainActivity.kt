/*
 * Hosts the site in one WebView and wires its clients, download listener, long-press listener and
 * a JavaScript bridge to this activity, which holds the state they share: views, pending callbacks
 * and the failed URL. Image bytes reach callers by one of three routes: a data: URL is parsed in
 * place; otherwise the page is asked to fetch the image and answer through the bridge; and an
 * error or an eight-second silence falls back to a native download. The companion holds the page
 * scripts and the rules for hosts, schemes, load errors and data URLs.
 */
package cn.xxyxx.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.web.DataUrlDecodeCallback
import app.web.DataUrlDecodeTask
import app.web.DataUrlParseCallback
import app.web.DownloadHandler
import app.web.ErrorCallbackRunnable
import app.web.FileChooserResultHandler
import app.web.ImageDownloadTask
import app.web.ImageFetchTask
import app.web.ImageLongClickListener
import app.web.LoadStateClient
import app.web.MainChromeClient
import app.web.SegmentEncoder
import app.web.ViewClickHandler
import org.json.JSONObject
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** 打开站点的唯一界面：WebView 及其加载状态、错误页、全屏视频、文件选择和图片读取。 */
class MainActivity : AppCompatActivity() {
    lateinit var rootLayout: FrameLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var errorView: View

    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /** A download or image save that waits for the storage permission. */
    var pendingPermissionAction: (() -> Unit)? = null
    /**
     * Set by showLoadError and may be null; StartTest shows the retry button loading it, or
     * target_url when it is null.
     */
    var failedUrl: String? = null
    /**
     * Posts the bridge's answers and the image timeout onto the main thread, where the views and
     * callback fields are used.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** The pending answers of the page for the image that loadImageData asked it for. */
    var imageDataCallback: ((String) -> Unit)? = null
    var imageErrorCallback: ((String) -> Unit)? = null

    /**
     * Result launchers must be registered before the activity reaches STARTED, hence property
     * initialisers; both send results to a FileChooserResultHandler, told apart by its second
     * argument.
     */
    val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), FileChooserResultHandler(this, 0)::onActivityResult
    )
    val storagePermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), FileChooserResultHandler(this, 1)::onActivityResult
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        rootLayout = findViewById<FrameLayout>(R.id.rootLayout)!!
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
        webView = findViewById<WebView>(R.id.webView)!!
        progressBar = findViewById<ProgressBar>(R.id.progressBar)!!
        errorView = findViewById<View>(R.id.errorView)!!
        val targetUrl = getString(R.string.target_url)
        // siteHost is held in the companion, so isTrustedHost refuses every host until onCreate
        // has run.
        siteHost = Uri.parse(targetUrl).host

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // onCreateWindow fires only when the page may open windows.
        webView.settings.setSupportMultipleWindows(true)
        // Lets script open windows without a user gesture, so window.open also reaches
        // onCreateWindow.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        webView.webViewClient = LoadStateClient(this)
        webView.webChromeClient = MainChromeClient(this)
        webView.setDownloadListener(DownloadHandler(this))
        webView.setOnLongClickListener(ImageLongClickListener(this))
        // The bridge is added before the first loadUrl so the first page already sees it; only the
        // @JavascriptInterface methods are callable from script.
        webView.addJavascriptInterface(this, IMAGE_BRIDGE)
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        findViewById<View>(R.id.retryButton)!!.setOnClickListener(ViewClickHandler(0, this))
        // Loading comes last so every client and listener above is in place for the first page's
        // callbacks.
        webView.loadUrl(targetUrl)
    }

    fun openExternalLink(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "没有可以打开此链接的应用", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hands the image's bytes and type to onSuccess. A data: URL is parsed at once; for any other URL
     * the page is asked for the image as a data URL, and its error or silence falls back to a download.
     */
    fun loadImageData(url: String, mimeType: String?, onSuccess: (ByteArray, String?) -> Unit, onError: (String) -> Unit) {
        // Only a lowercase data: prefix is parsed here without asking the page; every other URL
        // goes through the page.
        if (url.startsWith("data:")) {
            DataUrlParseCallback(this, mimeType, onSuccess, onError)(url)
            return
        }
        // The page's answer, its error and the timeout share one flag, so only the first of them acts.
        val handled = AtomicBoolean(false)
        // Posted below with an 8000 ms delay; ImagesTest shows it downloading the image when the
        // page never answers.
        val timeoutTask = ImageFetchTask(handled, this, url, mimeType, onSuccess, onError)
        val fallback = DataUrlDecodeTask(handled, this, timeoutTask, url, mimeType, onSuccess, onError)
        // Each call replaces both page callbacks, so only the latest request's callbacks receive
        // the bridge's answers.
        imageDataCallback = DataUrlDecodeCallback(handled, this, timeoutTask, mimeType, onSuccess, onError)
        imageErrorCallback = { fallback() }
        mainHandler.postDelayed(timeoutTask, IMAGE_DATA_TIMEOUT_MS)
        // JSONObject.quote turns the URL into a double-quoted string literal with quotes and
        // backslashes escaped; the evaluation result is ignored because the answer returns through
        // the bridge.
        webView.evaluateJavascript(IMAGE_DATA_SCRIPT.replace("IMAGE_URL", JSONObject.quote(url)), null)
    }

    /** Downloads the image on a thread of its own, with each path segment of url encoded. */
    fun downloadImage(url: String, mimeType: String?, onSuccess: (ByteArray, String?) -> Unit, onError: (String) -> Unit) {
        val uri = Uri.parse(url)
        // pathSegments come back decoded, so each is re-encoded and joined under a leading slash:
        // /img/a b.png becomes /img/a%20b.png. An empty path yields just /.
        val path = uri.pathSegments.joinToString("/", prefix = "/", transform = SegmentEncoder())
        val requestUrl = uri.buildUpon().encodedPath(path).build().toString()
        Thread(ImageDownloadTask(this, requestUrl, mimeType, onError, onSuccess)).start()
    }

    /** Called by IMAGE_DATA_SCRIPT, on the page's thread, with the image as a data URL. */
    @JavascriptInterface
    fun onImageData(dataUrl: String) {
        // Bridge methods run on a WebView background thread; the field is read when the posted
        // block runs on the main thread, not at call time.
        mainHandler.post { imageDataCallback?.invoke(dataUrl) }
    }

    /** Called by IMAGE_DATA_SCRIPT, on the page's thread, when the page cannot give the image. */
    @JavascriptInterface
    fun onImageError(reason: String?) {
        // Unlike onImageData, the error callback is captured now, when the bridge is called;
        // ImagesTest shows that a blank reason starts no download.
        mainHandler.post(ErrorCallbackRunnable(reason, imageErrorCallback))
    }

    companion object {
        /** The host of target_url, set when the activity starts. */
        private var siteHost: String? = null

        private const val IMAGE_BRIDGE = "ImageBridge"
        private const val IMAGE_DATA_TIMEOUT_MS = 8000L

        val IMAGE_EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".heic", ".heif", ".avif")

        /** Records where the page was last touched, for IMAGE_EXTRACT_SCRIPT. */
        const val TOUCH_TRACKER_SCRIPT = """(function() {
  if (window.__touchTracked) return;
  window.__touchTracked = true;
  document.addEventListener('touchstart', function(e) {
    var t = e.touches[0];
    if (t) window.__lastTouch = { x: t.clientX, y: t.clientY };
  }, true);
})();"""

        /** Returns the URL of the image at the last touched point, or null. */
        const val IMAGE_EXTRACT_SCRIPT = """(function() {
  var p = window.__lastTouch;
  if (!p) return null;
  var e = document.elementFromPoint(p.x, p.y);
  while (e && e.tagName !== 'IMG') e = e.parentElement;
  return e ? (e.currentSrc || e.src || null) : null;
})();"""

        /** Reads the image at IMAGE_URL with the page's own session and hands it back as a data URL. */
        private const val IMAGE_DATA_SCRIPT = """(function(u) {
  fetch(u).then(function(r) {
    if (!r.ok) throw new Error('HTTP ' + r.status);
    return r.blob();
  }).then(function(b) {
    var f = new FileReader();
    f.onload = function() { $IMAGE_BRIDGE.onImageData(f.result); };
    f.onerror = function() { $IMAGE_BRIDGE.onImageError('读取失败'); };
    f.readAsDataURL(b);
  }).catch(function(e) { $IMAGE_BRIDGE.onImageError(String(e && e.message || e)); });
})(IMAGE_URL);"""

        /** Whether host is the site's own: target_url's host or one below it. */
        fun isTrustedHost(host: String?): Boolean {
            val site = siteHost ?: return false
            // The dot before site in the suffix check keeps a host that only ends in the same
            // letters from matching; a subdomain in any case matches.
            return host != null && (host.equals(site, ignoreCase = true) || host.endsWith(".$site", ignoreCase = true))
        }

        /** http(s) stays in the WebView (false); any other scheme opens outside (true). */
        fun handleExternalUri(activity: MainActivity, uri: Uri): Boolean {
            // A URI without a scheme gives null here, so it is neither http nor https and is
            // handed to openExternalLink.
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme == "http" || scheme == "https") return false
            activity.openExternalLink(uri)
            return true
        }

        fun showLoadError(activity: MainActivity, failingUrl: String?) {
            // failingUrl may be null; StartTest shows that retry then loads target_url.
            activity.failedUrl = failingUrl
            activity.errorView.visibility = View.VISIBLE
            activity.progressBar.visibility = View.GONE
            activity.swipeRefreshLayout.isRefreshing = false
        }

        /** A data: URL's bytes (base64 or percent-encoded) and its type, else mimeType; throws on anything else. */
        fun parseDataUrl(dataUrl: String, mimeType: String?): Pair<ByteArray, String?> {
            // Every rejection below, bad base64 and bad percent escapes included, surfaces as
            // IllegalArgumentException, as RulesTest checks.
            require(dataUrl.startsWithIgnoringCase("data:")) { "not a data URL" }
            val comma = dataUrl.indexOf(',')
            require(comma >= 0) { "no data" }
            val header = dataUrl.substring(5, comma)
            val payload = dataUrl.substring(comma + 1)
            // Only the part before any ; counts, lower-cased, so image/GIF gives image/gif; an
            // empty type falls back to mimeType, which may be null.
            val type = header.beforeSemicolon().trim().lowercase(Locale.ROOT).ifEmpty { mimeType }
            // The base64 marker is looked for in the header only, in any case. In the other
            // branch, a payload of %89PN+G is rewritten to %89PN%2BG so that URLDecoder keeps the
            // plus rather than turning it into a space, giving the bytes 0x89, P, N, +, G.
            val bytes = if (header.hasBase64Marker()) {
                Base64.decode(payload, Base64.DEFAULT)
            } else {
                // Each escape stands for one byte, which ISO-8859-1 keeps as it is.
                URLDecoder.decode(payload.replace("+", "%2B"), "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
            }
            return bytes to type
        }
    }
}

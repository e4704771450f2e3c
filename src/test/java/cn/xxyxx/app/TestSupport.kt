/*
 * Test helpers for Robolectric tests of MainActivity: they start the activity, drive the main
 * looper, fake WebView requests and errors, and serve fixed HTTP responses locally. waitUntil
 * alternates idling the main looper with short sleeps, so work that app threads post back to the
 * main thread gets run. ImageServer records every requested path for later assertions.
 */
package cn.xxyxx.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.web: ShadowWebView get() = shadowOf(webView)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until what holds, while background threads of the app do their part. */
fun waitUntil(what: () -> Boolean) {
    // 500 rounds with a 20 ms sleep give about ten seconds, plus idle time, before failing.
    repeat(500) {
        idleMain()
        if (what()) return
        Thread.sleep(20)
    }
    // The failure message carries the latest toast text, or null if none was shown.
    fail("timed out; last toast: ${toast()}")
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun error(code: Int) = object : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription() = "error $code"
}

/** An HTTP server on this machine that answers every path with status, type and body; paths asked are kept. */
class ImageServer(status: Int, type: String, body: ByteArray, length: Long = body.size.toLong()) : AutoCloseable {
    val paths = mutableListOf<String>()
    /**
     * Port 0 lets the OS choose a free port, and url reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            paths.add(exchange.requestURI.rawPath)
            exchange.responseHeaders.add("Content-Type", type)
            // length is sent as given, so a test can declare a size other than body.size;
            // runCatching then swallows any failure from the write that follows.
            exchange.sendResponseHeaders(status, length)
            runCatching { exchange.responseBody.use { it.write(body) } }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

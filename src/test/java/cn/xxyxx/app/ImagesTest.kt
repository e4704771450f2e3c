/*
 * Tests the long-press image menu, saving images to the gallery and scanning QR codes, under
 * Robolectric. Images are built in memory as PNGs and then wrapped in data URLs or served by a
 * local ImageServer; the page's side is played by feeding the script callback and the bridge
 * methods by hand. Saved bytes are caught on the gallery URI the next insert will get. Results are
 * read from toasts and dialogs, with waits where work runs on other threads.
 */
package cn.xxyxx.app

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView.HitTestResult
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.web.QrDialogClickListener
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.time.Duration

/** The long-press menu, saving an image and reading a QR code in it. */
@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    /**
     * A 2×2 PNG of four colours, used wherever an image's exact bytes are compared.
     */
    private val png = png(intArrayOf(Color.RED, Color.BLUE, Color.GREEN, Color.BLACK), 2)

    private fun png(pixels: IntArray, width: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Height is pixels.size / width, so 4 pixels at width 2 give a 2×2 bitmap; PNG is
        // lossless, so the quality argument has no effect.
        Bitmap.createBitmap(pixels, width, pixels.size / width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    private fun qr(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120)
        // Index it maps to column it % 120 and row it / 120, the row-major order createBitmap
        // reads, so index 121 is pixel (1, 1).
        return png(IntArray(120 * 120) { if (matrix[it % 120, it / 120]) Color.BLACK else Color.WHITE }, 120)
    }

    /**
     * NO_WRAP keeps the base64 on one line, as a URL needs.
     */
    private fun dataUrl(bytes: ByteArray) = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    // WebView leaves long presses to its engine, which Robolectric has not: the app's listener is called as it would.
    private fun performLongClick(a: MainActivity) = shadowOf(a.webView).onLongClickListener.onLongClick(a.webView)

    /** Long-presses an image whose URL the page script gives, and returns the menu it opens. */
    private fun longPress(a: MainActivity, url: String): AlertDialog {
        a.web.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, url))
        assertTrue(performLongClick(a))
        // The long press first asks the page for the image under the last touch.
        assertEquals(MainActivity.IMAGE_EXTRACT_SCRIPT, a.web.lastEvaluatedJavascript)
        // evaluateJavascript hands back JSON-encoded results, so a string result arrives wrapped
        // in quotes.
        a.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"$url\"")
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** What the next image saved to the gallery receives. */
    private fun gallery(a: MainActivity): ByteArrayOutputStream {
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(a.contentResolver)
        // The test counts on the next insert getting an id one past the inserts so far; with none
        // yet, the stream is registered for id 1.
        val next = resolver.insertStatements.size + 1L
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, next), saved)
        return saved
    }

    /**
     * Runs the listener's save action for url directly, without a menu.
     */
    private fun save(a: MainActivity, url: String) = QrDialogClickListener(a, url, 0).onClick(null, 0)

    private fun waitForToast(text: String) = waitUntil { toast() == text }

    @Test
    fun longPressOnAnImageOffersSaveAndScan() {
        val a = startApp()
        val menu = longPress(a, "https://xxyxx.cn/a.png")
        assertEquals("图片", menu.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(listOf("保存图片", "识别二维码"), (0..1).map { menu.listView.adapter.getItem(it).toString() })
        assertEquals("取消", menu.getButton(DialogInterface.BUTTON_NEGATIVE).text)
    }

    @Test
    fun longPressWithoutAnImageSaysSoUnlessSilent() {
        val a = startApp()
        a.web.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.UNKNOWN_TYPE, null))
        // With no image under the press, the listener returns false and a null page answer then
        // stays silent.
        assertFalse(performLongClick(a))
        a.web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertNull(toast())
        a.web.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, "https://xxyxx.cn/page.html"))
        // A hit of image type with a null page answer instead toasts that nothing savable was
        // found, and opens no menu.
        assertTrue(performLongClick(a))
        a.web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals("未找到可保存的图片", toast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun savingAnImageFromTheNetworkPutsItsBytesInTheGallery() {
        ImageServer(200, "image/png", png).use { server ->
            val a = startApp()
            val saved = gallery(a)
            longPress(a, server.url("/img/a b.png")).listView.performItemClick(null, 0, 0)
            // The page gives no answer, so the timeout downloads the image.
            shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(10))
            waitForToast("图片已保存到相册")
            assertArrayEquals(png, saved.toByteArray())
            // The server saw the space percent-encoded by downloadImage.
            assertEquals(listOf("/img/a%20b.png"), server.paths)
            val values = shadowOf(a.contentResolver).insertStatements.last().contentValues
            // The insert recorded the gallery folder and the PNG MIME type.
            assertEquals("Pictures/王小明", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
            assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        }
    }

    @Test
    fun savingADataUrlOrWhatThePageHandsBack() {
        val a = startApp()
        var saved = gallery(a)
        save(a, dataUrl(png))
        waitForToast("图片已保存到相册")
        assertArrayEquals(png, saved.toByteArray())

        saved = gallery(a)
        ShadowToast.reset()
        save(a, "blob:https://xxyxx.cn/1")
        // The page's answer is followed by a late error and then the timeout; the final toast
        // count shows that no second save started.
        a.onImageData(dataUrl(png))
        a.onImageError("late")
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(10))
        waitForToast("图片已保存到相册")
        assertArrayEquals(png, saved.toByteArray())
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun aPageErrorFallsBackToTheNetworkAndABlankOneIsIgnored() {
        ImageServer(200, "image/png", png).use { server ->
            val a = startApp()
            val saved = gallery(a)
            save(a, server.url("/b.png"))
            // A blank reason is ignored, and no request reaches the server.
            a.onImageError(" ")
            idleMain()
            assertTrue(server.paths.isEmpty())
            // A real error falls back to the network exactly once.
            a.onImageError("HTTP 403")
            waitForToast("图片已保存到相册")
            assertArrayEquals(png, saved.toByteArray())
            assertEquals(1, server.paths.size)
        }
    }

    @Test
    fun refusedImagesAndFailedDownloadsSayWhy() {
        val a = startApp()
        // SVG and text data URLs are refused with the message that the image has not finished
        // loading, while a bad base64 body reports invalid data.
        save(a, "data:image/svg+xml,%3Csvg%3E%3C/svg%3E")
        assertEquals("这张图片还没加载完成，请稍后再试", toast())
        save(a, "data:text/plain,%3C%3Fxml version%3D%221.0%22%3F%3E")
        assertEquals("这张图片还没加载完成，请稍后再试", toast())
        save(a, "data:image/png;base64,A")
        assertEquals("图片保存失败：图片数据无效", toast())
        // Downloads run on their own thread, so the toast is awaited rather than read at once.
        ImageServer(404, "text/html", "gone".toByteArray()).use { server ->
            a.downloadImage(server.url("/x.png"), null, { _, _ -> }, app.web.ErrorToaster(a, 1))
            waitForToast("图片保存失败：HTTP 404")
        }
        // A response declaring a length this large is refused as too big.
        ImageServer(200, "image/png", png, length = 31457281L).use { server ->
            a.downloadImage(server.url("/big.png"), null, { _, _ -> }, app.web.ErrorToaster(a, 1))
            waitForToast("图片保存失败：图片过大")
        }
    }

    /**
     * Item 1 of the long-press menu is the scan entry.
     */
    private fun scan(a: MainActivity, bytes: ByteArray) = longPress(a, dataUrl(bytes)).listView.performItemClick(null, 1, 1)

    private fun resultDialog(text: String): AlertDialog {
        // Scanning finishes on another thread, so this polls until the newest dialog shows the
        // text.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == text }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun scanningAQrCodeShowsItsLinkToOpenOrCopy() {
        val a = startApp()
        scan(a, qr("https://www.xxyxx.cn/q?id=1"))
        val result = resultDialog("https://www.xxyxx.cn/q?id=1")
        // Open on a link to the site's own host loads it in the WebView; copy puts the text on the
        // clipboard and shows a toast.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("https://www.xxyxx.cn/q?id=1", a.web.lastLoadedUrl)
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idleMain()
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        assertEquals("https://www.xxyxx.cn/q?id=1", clipboard!!.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制", toast())

        // A link to another host is opened by an outside activity instead.
        scan(a, qr("https://other.com/"))
        resultDialog("https://other.com/").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("https://other.com/", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun scanningWithoutACodeOrAnImageSaysWhy() {
        val a = startApp()
        // An all-white 100×100 image decodes but holds no code, giving the not-found error.
        scan(a, png(IntArray(100 * 100) { Color.WHITE }, 100))
        waitForToast("二维码识别失败：未发现二维码")
        // Robolectric's default graphics mode reads any bytes as a blank bitmap, so only the prefix is sure here.
        ShadowToast.reset()
        scan(a, "no image".toByteArray())
        waitUntil { toast()?.startsWith("二维码识别失败：") == true }
    }
}

/*
 * Tests the page's file chooser and downloads under Robolectric by driving the WebView's chrome
 * client and download listener directly. The chooser tests start the pick through the activity's
 * result launcher and deliver each result by hand. The download tests check the cookie, user agent
 * and file name given to the shadowed DownloadManager, and the toasts shown. One test pretends to
 * run on Android 9 to reach the storage-permission wait.
 */
package cn.xxyxx.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** File upload and file download. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * Opens a chooser and returns the list its callback appends to, so a test sees both the answer
     * and how many answers came.
     */
    private fun choose(a: MainActivity): List<Array<Uri>?> {
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // true tells the WebView that the app has taken the request and will answer through the
        // callback.
        assertTrue(a.web.webChromeClient.onShowFileChooser(a.webView, { answers.add(it) }, params))
        return answers
    }

    private fun pick(a: MainActivity, resultCode: Int, data: Intent?) {
        // The chooser Intent the activity launched; receiveResult feeds the result back to the
        // launcher that started it.
        val chooser = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(chooser.intent, resultCode, data)
    }

    @Test
    fun uploadAnswersThePageOnceForOneSeveralOrNoFiles() {
        val a = startApp()
        val one = choose(a)
        pick(a, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals(listOf("content://files/1"), one.single()!!.map { it.toString() })
        val several = choose(a)
        val clip = ClipData.newRawUri("", Uri.parse("content://files/2")).apply { addItem(ClipData.Item(Uri.parse("content://files/3"))) }
        // Several files arrive as ClipData rather than as a single data Uri.
        pick(a, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf("content://files/2", "content://files/3"), several.single()!!.map { it.toString() })
        val cancelled = choose(a)
        pick(a, Activity.RESULT_CANCELED, null)
        // A cancel still answers, with null.
        assertNull(cancelled.single())
        // The first chooser's callback was not called again by the later picks.
        assertEquals(1, one.size)
    }

    @Test
    fun downloadIsEnqueuedWithCookiesAgentAndName() {
        val a = startApp()
        CookieManager.getInstance().setCookie("https://xxyxx.cn/", "sid=7")
        // The arguments are url, user agent, content disposition, MIME type and length; with no
        // disposition, the expected title and file name are the URL's last segment.
        a.web.downloadListener.onDownloadStart("https://xxyxx.cn/docs/a.pdf", "Agent/1", null, "application/pdf", 10)
        val request = shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("https://xxyxx.cn/docs/a.pdf", request.uri.toString())
        assertEquals("a.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("${Environment.DIRECTORY_DOWNLOADS}/a.pdf"))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("sid=7", headers["Cookie"])
        assertEquals("Agent/1", headers["User-Agent"])
        assertEquals("已开始下载", toast())
        // A blob: URL gets the unsupported-type toast instead of a request.
        a.web.downloadListener.onDownloadStart("blob:https://xxyxx.cn/1", null, null, "application/zip", 1)
        assertEquals("暂不支持该类型文件下载", toast())
    }

    @Test
    fun downloadOnAndroid9WaitsForTheStoragePermission() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is overwritten with API 28 and restored in finally, since the static field
        // outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            for (result in intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
                val a = startApp()
                val downloads = shadowOf(a.getSystemService(DownloadManager::class.java))
                a.web.downloadListener.onDownloadStart("https://xxyxx.cn/a.zip", null, null, "application/zip", 1)
                val asked = shadowOf(a).lastRequestedPermission
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions.single())
                // Nothing is enqueued while the permission answer is outstanding.
                assertEquals(0, downloads.requestCount)
                // The answer is delivered through the activity, which passes it to the storage
                // permission launcher.
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
                val granted = result == PackageManager.PERMISSION_GRANTED
                assertEquals(if (granted) 1 else 0, downloads.requestCount)
                assertEquals(if (granted) "已开始下载" else "未获得存储权限，无法保存文件", toast())
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}

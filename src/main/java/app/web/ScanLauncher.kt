/*
 * Starts a QR scan of the received bytes on a new thread and ignores the MIME type.
 */
package app.web

import app.qrscan.ScanTask
import cn.xxyxx.app.MainActivity

/** 在后台线程识别图片中的二维码。 */
internal class ScanLauncher(
    private val activity: MainActivity
) : (ByteArray, String?) -> Unit {
    override fun invoke(bytes: ByteArray, mimeType: String?) {
        Thread(ScanTask(3, activity, bytes)).start()
    }
}

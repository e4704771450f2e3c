/*
 * Receives the page's data URL reply and claims the shared flag, so only the first of this reply
 * or the timeout path goes on. It then cancels the timeout task and parses the URL into image
 * bytes and a MIME type.
 */
package app.web

import cn.xxyxx.app.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

/** 接收页面返回的 data URL，抢占标记后取消超时任务并解析为图片字节。 */
internal class DataUrlDecodeCallback(
    private val handled: AtomicBoolean,
    private val activity: MainActivity,
    private val timeoutTask: Runnable,
    private val mimeType: String?,
    private val onSuccess: (ByteArray, String?) -> Unit,
    private val onError: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(result: String) {
        if (!handled.compareAndSet(false, true)) {
            return
        }
        activity.mainHandler.removeCallbacks(timeoutTask)
        try {
            val (bytes, mime) = MainActivity.parseDataUrl(result, mimeType)
            onSuccess(bytes, mime)
        } catch (e: Exception) {
            // Any parse failure becomes one generic message, and the exception detail is not
            // passed on.
            onError("图片数据无效")
        }
    }
}

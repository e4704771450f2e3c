/*
 * Counterpart to the data URL callback. If it wins the shared flag, it cancels the timeout task
 * and downloads the image by URL instead.
 */
package app.web

import cn.xxyxx.app.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

/** 抢占标记后取消超时任务，改走普通下载流程。 */
internal class DataUrlDecodeTask(
    private val handled: AtomicBoolean,
    private val activity: MainActivity,
    private val timeoutTask: Runnable,
    private val url: String,
    private val mimeType: String?,
    private val onSuccess: (ByteArray, String?) -> Unit,
    private val onError: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!handled.compareAndSet(false, true)) {
            return
        }
        activity.mainHandler.removeCallbacks(timeoutTask)
        // The download reuses the same success and error callbacks, so callers get one result
        // whichever path wins.
        activity.downloadImage(url, mimeType, onSuccess, onError)
    }
}

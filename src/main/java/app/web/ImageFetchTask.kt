/*
 * Runnable that starts downloadImage at most once among everything sharing the handled flag. The
 * caller that wins first clears the activity's image data and error callbacks, then downloads.
 */
package app.web

import cn.xxyxx.app.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

class ImageFetchTask(val handled: AtomicBoolean, val activity: MainActivity, val imageUrl: String, val mimeType: String?, val onSuccess: (ByteArray, String?) -> Unit, val onError: (String) -> Unit) : Runnable {
    override fun run() {
        if (handled.compareAndSet(false, true)) {
            activity.imageDataCallback = null
            activity.imageErrorCallback = null
            activity.downloadImage(imageUrl, mimeType, onSuccess, onError)
        }
    }
}

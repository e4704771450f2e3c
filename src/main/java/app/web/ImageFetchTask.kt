package app.web

import cn.xxyxx.app.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

class ImageFetchTask(val completed: AtomicBoolean, val activity: MainActivity, val imageUrl: String, val source: String?, val onSuccess: (ByteArray, String?) -> Unit, onError: (String) -> Unit) : Runnable {
    val onError: (String) -> Unit = onError

    override fun run() {
        // compareAndSet lets only one caller sharing this flag start the download. The pending
        // callbacks are cleared before downloadImage runs.
        if (completed.compareAndSet(false, true)) {
            activity.imageDataCallback = null
            activity.imageErrorCallback = null
            activity.downloadImage(imageUrl, source, onSuccess, onError)
        }
    }
}

/*
 * Writes image bytes into a fixed subfolder of the shared Pictures directory, then posts a success
 * or failure toast to the UI thread. From Android 10 it inserts a MediaStore entry and writes
 * through the content resolver. Earlier versions write a File directly and ask the media scanner
 * to index it. Any exception in either path is caught and only changes which SaveResultToast type
 * is posted.
 */
package app.web

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import cn.xxyxx.app.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageSaver(val activity: MainActivity, val fileName: String, val mime: String, val bytes: ByteArray) : Runnable {
    override fun run() {
        var success = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "王小明")
                    // IS_PENDING 1 hides the entry from other apps while the bytes are written,
                    // and it is reset to 0 after the write.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver = activity.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("无法创建图片")
                // A null stream throws, as does a failed insert, and both end in the failure
                // toast.
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: throw IOException("无法写入图片")
                val release = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                resolver.update(uri, release, null, null)
                success = true
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "王小明")
                // mkdirs runs only when the folder is missing, and an existing folder skips it.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw IOException("无法创建相册目录")
                }
                val file = File(dir, fileName)
                // A file of the same name already in the folder is truncated and overwritten.
                FileOutputStream(file).use { it.write(bytes) }
                MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf(mime), null)
                success = true
            }
        } catch (e: Exception) {
            success = false
        }
        // Type 0 selects the saved message in SaveResultToast and type 1 the failure message.
        activity.runOnUiThread(SaveResultToast(activity, if (success) 0 else 1))
    }
}

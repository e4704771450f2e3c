/*
 * Decodes image bytes into a bitmap, reads a QR code from its pixels with ZXing, and reports the
 * outcome on the UI thread: either a dialog with the decoded text, or one of two error texts
 * handed to an ErrorToaster. Decoding runs on whatever thread calls run, and only the posted
 * runnables touch views.
 */
package app.qrscan

import android.graphics.BitmapFactory
import androidx.appcompat.app.AlertDialog
import app.web.ErrorCallbackRunnable
import app.web.ErrorToaster
import app.web.QrDialogClickListener
import cn.xxyxx.app.MainActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 识别图片字节中的二维码，在主线程显示内容（打开、复制），或把失败原因交给错误提示。
 * type is the caller's tag for the task; ScanLauncher passes 3.
 */
class ScanTask(val type: Int, val activity: MainActivity, val bytes: ByteArray) : Runnable {
    override fun run() {
        val onError = ErrorToaster(activity, 0)
        // decodeByteArray returns null for bytes it cannot read as an image, which ends the task
        // with the read error.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap == null) {
            activity.runOnUiThread(ErrorCallbackRunnable(onError, "无法读取图片"))
            return
        }
        // One ARGB int per pixel, with rows back to back at stride width, so a 120×120 image fills
        // 14,400 entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val content = try {
            // TRY_HARDER trades speed for accuracy; only ReaderException is caught, so any other
            // throw leaves run.
            QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            activity.runOnUiThread(ErrorCallbackRunnable(onError, "未发现二维码"))
            return
        }
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("二维码内容")
                .setMessage(content)
                .setPositiveButton("打开", QrDialogClickListener(activity, content))
                .setNeutralButton("复制", QrDialogClickListener(activity, content, 2))
                .show()
        }
    }
}

/*
 * Runnable posted by ImageSaver to the UI thread. Type 0 reports the image as saved, and any other
 * type reports failure with a storage-permission hint.
 */
package app.web

import android.widget.Toast
import cn.xxyxx.app.MainActivity

class SaveResultToast(val activity: MainActivity, val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                Toast.makeText(activity, "图片已保存到相册", Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(activity, "图片保存失败，请检查存储权限", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

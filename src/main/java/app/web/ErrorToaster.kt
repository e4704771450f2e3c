/*
 * Shows a short toast whose prefix depends on kind: 0 means QR recognition failed, and any other
 * value means saving the image failed.
 */
package app.web

import android.widget.Toast
import cn.xxyxx.app.MainActivity

/** 二维码识别和图片保存都需要把详细错误统一提示给用户。 */
internal class ErrorToaster(
    private val activity: MainActivity,
    private val kind: Int
) : (String) -> Unit {
    override fun invoke(reason: String) {
        val prefix = if (kind == 0) "二维码识别失败：" else "图片保存失败："
        Toast.makeText(activity, prefix + reason, Toast.LENGTH_SHORT).show()
    }
}

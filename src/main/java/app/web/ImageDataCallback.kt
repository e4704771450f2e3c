/*
 * Takes downloaded or decoded image bytes and turns away SVG, judged by MIME type or by the
 * content itself. Other images are saved through SaveImageAction, with a request for write
 * permission first on Android 9 and below.
 */
package app.web

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.xxyxx.app.MainActivity
import java.util.Locale

/** 拒绝 SVG 数据，其余图片在需要时先申请存储权限再保存。 */
internal class ImageDataCallback(
    private val activity: MainActivity,
    private val url: String
) : (ByteArray, String?) -> Unit {
    override fun invoke(bytes: ByteArray, mimeType: String?) {
        if (mimeType?.startsWith("image/svg") == true) {
            Toast.makeText(activity, "这张图片还没加载完成，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        // 内容开头像 SVG/XML 时同样不保存
        val checkBytes = String(bytes, 0, minOf(bytes.size, 120), Charsets.UTF_8).trim().lowercase(Locale.ROOT)
        if (checkBytes.startsWith("<svg") || checkBytes.startsWith("<?xml")) {
            Toast.makeText(activity, "这张图片还没加载完成，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        val saveAction = SaveImageAction(activity, mimeType, url, bytes)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 安卓9以下要权限
            activity.pendingPermissionAction = saveAction
            activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            saveAction()
        }
    }
}

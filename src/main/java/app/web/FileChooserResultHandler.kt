/*
 * Handles two kinds of activity results, chosen by type. Type 0 takes a file-picker ActivityResult
 * and passes the picked URIs to the activity's fileChooserCallback. Any other type takes a
 * permission Boolean and runs or discards the action that DownloadHandler parked in
 * pendingPermissionAction. Both branches clear the shared activity field before using its value,
 * so each stored callback is consumed once.
 */
package app.web

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import cn.xxyxx.app.MainActivity

class FileChooserResultHandler(val activity: MainActivity, val type: Int) :
    ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (type) {
            0 -> {
                val result = result as ActivityResult
                val callback = activity.fileChooserCallback
                // The callback is cleared before the value is delivered, so a repeated result
                // cannot answer the same callback twice.
                activity.fileChooserCallback = null
                if (callback != null) {
                    // Stays null on cancel or when the result carries no data, and the callback
                    // then receives null.
                    var uris: Array<Uri>? = null
                    if (result.resultCode == Activity.RESULT_OK) {
                        val intent = result.data
                        val clipData = intent?.clipData
                        // A multiple selection arrives as clipData, so three picked files give an
                        // array of three URIs. A single pick comes through intent.data instead.
                        if (clipData != null) {
                            uris = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                        } else if (intent?.data != null) {
                            uris = arrayOf(intent.data!!)
                        }
                    }
                    callback.onReceiveValue(uris)
                }
            }
            else -> {
                val granted = result as Boolean
                val callback = activity.pendingPermissionAction
                // The parked action is taken exactly once, and a denial drops it.
                activity.pendingPermissionAction = null
                if (granted) {
                    callback?.invoke()
                } else {
                    Toast.makeText(activity, "未获得存储权限，无法保存文件", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

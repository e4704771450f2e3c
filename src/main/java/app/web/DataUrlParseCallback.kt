/*
 * Parses a data URL from the page into image bytes and a MIME type, with no timeout or shared
 * flag, and reports a generic error if parsing throws.
 */
package app.web

import cn.xxyxx.app.MainActivity

/** 直接把 data URL 解析为图片字节并回调。 */
internal class DataUrlParseCallback(
    private val activity: MainActivity,
    private val mimeType: String?,
    private val onSuccess: (ByteArray, String?) -> Unit,
    private val onError: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(result: String) {
        try {
            val parsed = MainActivity.parseDataUrl(result, mimeType)
            onSuccess(parsed.first, parsed.second)
        } catch (e: Exception) {
            onError("图片数据无效")
        }
    }
}

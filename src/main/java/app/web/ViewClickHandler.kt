package app.web

import android.text.method.PasswordTransformationMethod
import android.view.View
import cn.xxyxx.app.MainActivity
import cn.xxyxx.app.R
import com.google.android.material.datepicker.n_2

/**
 * type decides what target is cast to, so a type paired with a target of another class throws
 * ClassCastException on click.
 */
class ViewClickHandler(val type: Int, val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                val activity = target as MainActivity
                activity.errorView.visibility = View.GONE
                // Retries the URL that failed, or falls back to the configured target URL when
                // none was recorded.
                val targetUrl = activity.failedUrl ?: activity.getString(R.string.target_url)
                activity.webView.loadUrl(targetUrl)
            }
            1 -> {
                val fragment = target as n_2
                fragment.I()
                // This branch always ends in a NullPointerException.
                throw NullPointerException()
            }
            2 -> {
                val clearableInput = target as z1.d_2
                val input = clearableInput.i
                if (input != null) {
                    val text = input.text
                    text?.clear()
                    clearableInput.q()
                }
            }
            3 -> {
                (target as z1.k_2).u()
            }
            else -> {
                val frame = target as z1.u_2
                val field = frame.f
                if (field != null) {
                    // The selection end is saved before the transformation method is switched so
                    // the cursor can be put back afterwards. A negative value means no selection
                    // and is not restored.
                    val selEnd = field.selectionEnd
                    val currentField = frame.f
                    // Toggles masking. A password mask is removed, and any other state, including
                    // no transformation, becomes masked.
                    if (currentField != null && currentField.transformationMethod is PasswordTransformationMethod) {
                        frame.f?.transformationMethod = null
                    } else {
                        frame.f?.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (selEnd >= 0) {
                        frame.f?.setSelection(selEnd)
                    }
                    frame.q()
                }
            }
        }
    }
}

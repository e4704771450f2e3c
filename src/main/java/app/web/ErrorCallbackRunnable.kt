/*
 * Runnable that passes an error reason to a callback in one of two modes, chosen by which public
 * constructor built it.
 */
package app.web

class ErrorCallbackRunnable private constructor(
    val type: Int,
    val reason: String?,
    val onError: ((String) -> Unit)?
) : Runnable {
    constructor(reason: String?, onError: ((String) -> Unit)?) : this(1, reason, onError)

    constructor(onError: (String) -> Unit, reason: String) : this(0, reason, onError)

    override fun run() {
        // Type 0 calls the callback without checks. Type 1 skips a null or blank reason such as "
        // " and allows a null callback.
        when (type) {
            0 -> {
                onError!!(reason!!)
            }
            else -> {
                if (!reason.isNullOrBlank()) {
                    onError?.invoke(reason)
                }
            }
        }
    }
}

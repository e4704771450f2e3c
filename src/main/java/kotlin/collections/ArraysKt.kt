package kotlin.collections

fun <T> Array<out T>.f(buffer: StringBuilder, transform: ((T) -> CharSequence)?) {
    // Elements are appended to buffer with ", " between them inside angle brackets, so [1, 2]
    // gives "<1, 2>".
    joinTo(buffer, prefix = "<", postfix = ">", transform = transform)
}

fun IntArray.e() {
    fill(-1)
}

/**
 * Copies from startIndex up to, but not including, endIndex. Destination must have room from
 * destinationOffset on.
 */
fun <T> Array<out T>.c(destination: Array<T>, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun ShortArray.d(destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun IntArray.a(destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun LongArray.b(destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

/*
 * Thin extension wrappers forward to standard-library array functions: joinTo with angle brackets,
 * fill with -1, and copyInto for object, short, int and long arrays. Each copyRangeInto copies the
 * half-open range [startIndex, endIndex) to destination starting at destinationOffset. It throws
 * when either range falls out of bounds.
 */
package kotlin.collections

fun <T> Array<out T>.joinToInAngleBrackets(buffer: StringBuilder, transform: ((T) -> CharSequence)?) {
    // With the default ", " separator, arrayOf(1, 2) appends "<1, 2>". A null transform appends
    // each element's toString.
    joinTo(buffer, prefix = "<", postfix = ">", transform = transform)
}

fun IntArray.fillWithMinusOne() {
    fill(-1)
}

/**
 * With startIndex 1, endIndex 3 and offset 0, source elements 1 and 2 land at destination 0 and 1.
 */
fun <T> Array<out T>.copyRangeInto(destination: Array<T>, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun ShortArray.copyRangeInto(destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun IntArray.copyRangeInto(destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun LongArray.copyRangeInto(destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    copyInto(destination, destinationOffset, startIndex, endIndex)
}

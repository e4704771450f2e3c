package kotlin.collections

import java.util.EnumSet

// Each set bit of mask makes the matching argument fall back to its default value
fun <T> Collection<T>.f(
    separator: String?,
    prefix: String?,
    postfix: String?,
    transform: ((T) -> CharSequence)?,
    mask: Int
): String = joinToString(
    separator = if ((mask and 1) != 0) ", " else separator!!,
    prefix = if ((mask and 2) != 0) "" else prefix!!,
    postfix = if ((mask and 4) != 0) "" else postfix!!,
    transform = if ((mask and 32) != 0) null else transform
)

fun <T> MutableCollection<T>.a(elements: Iterable<T>) {
    addAll(elements)
}

fun <T> MutableCollection<T>.b(elements: Sequence<T>) {
    addAll(elements)
}

fun <T> List<T>.e(buffer: StringBuilder, separator: String): Appendable = joinTo(buffer, separator = separator)

/**
 * The result is as long as the shorter of the two lists.
 */
fun <T, R> List<T>.j(other: ArrayList<R>): List<Pair<T, R>> = zip(other)

/**
 * Gives the size for a Collection, and 10 for any other Iterable.
 */
fun <T> Iterable<T>.c(): Int = if (this is Collection<*>) size else 10

fun <E : Enum<E>> EnumSet<E>.i(predicate: (E) -> Boolean) {
    retainAll(predicate)
}

/**
 * Returns null when the list is empty.
 */
fun <T : Comparable<T>> ArrayList<T>.h(): T? = minOrNull()

/**
 * Throws NoSuchElementException when the list is empty.
 */
fun <T> ArrayList<T>.g(): T = last()

fun <T> List<T>.d(n: Int): List<T> = drop(n)

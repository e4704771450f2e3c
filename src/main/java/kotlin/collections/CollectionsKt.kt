/*
 * Extension wrappers give standard collection functions other names. joinToStringWithDefaults
 * decodes a bit mask: mask 3 gives separator ", " and prefix "", while a null postfix still throws
 * through !!.
 */
package kotlin.collections

import java.util.EnumSet

// Each set bit of mask makes the matching argument fall back to its default value
fun <T> Collection<T>.joinToStringWithDefaults(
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

fun <T> MutableCollection<T>.addAllFrom(elements: Iterable<T>) {
    addAll(elements)
}

fun <T> MutableCollection<T>.addAllFrom(elements: Sequence<T>) {
    addAll(elements)
}

fun <T> List<T>.joinToBuffer(buffer: StringBuilder, separator: String): Appendable = joinTo(buffer, separator = separator)

/**
 * zip stops at the shorter list, so lists of 3 and 2 give 2 pairs.
 */
fun <T, R> List<T>.zipWith(other: ArrayList<R>): List<Pair<T, R>> = zip(other)

/**
 * Any non-Collection iterable reports 10, a guess rather than a count.
 */
fun <T> Iterable<T>.sizeOrDefault(): Int = if (this is Collection<*>) size else 10

fun <E : Enum<E>> EnumSet<E>.retainAllMatching(predicate: (E) -> Boolean) {
    // Mutates the set, keeping only elements for which predicate is true.
    retainAll(predicate)
}

/**
 * Returns null for an empty list.
 */
fun <T : Comparable<T>> ArrayList<T>.smallestOrNull(): T? = minOrNull()

/**
 * last() throws NoSuchElementException when the list is empty.
 */
fun <T> ArrayList<T>.lastElement(): T = last()

/**
 * An n above size gives an empty list. A negative n throws IllegalArgumentException.
 */
fun <T> List<T>.dropFirst(n: Int): List<T> = drop(n)

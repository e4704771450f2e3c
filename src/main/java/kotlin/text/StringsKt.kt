package kotlin.text

fun String.m(vararg delimiters: String): List<String> = split(*delimiters)

fun String.k(oldValue: String, newValue: String): String = replace(oldValue, newValue)

/**
 * Every oldChar becomes '/', so "a.b.c".j('.') gives "a/b/c".
 */
fun String.j(oldChar: Char): String = replace(oldChar, '/')

fun String.l(vararg delimiters: Char): List<String> = split(*delimiters)

/**
 * Gives "" when there is no dot. The t() function below returns the whole string in that case.
 */
fun String.s(): String = substringAfterLast('.', "")

// A set bit 2 in mask makes startIndex fall back to its default value
fun CharSequence.f(char: Char, startIndex: Int, mask: Int): Int =
    indexOf(char, if ((mask and 2) != 0) 0 else startIndex)

fun String.x(): CharSequence = trimStart()

fun String.n(prefix: String): Boolean = startsWith(prefix, ignoreCase = true)

/**
 * Matches length chars of "Infinity" at thisOffset, ignoring case, so "-inf".h(1, 3) is true.
 */
fun String.h(thisOffset: Int, length: Int): Boolean = regionMatches(thisOffset, "Infinity", 0, length, ignoreCase = true)

fun String.t(): String = substringAfterLast('.')

fun String.r(delimiter: String): String = substringAfter(delimiter)

fun CharSequence.o(): Boolean = startsWith('-')

/**
 * Without a ';' the whole string is returned.
 */
fun String.u(): String = substringBefore(';')

fun String.b(char: Char): Boolean = contains(char)

fun String.q(): String = substringAfter('$')

fun String.w(): CharSequence = trim()

fun String.p(prefix: String): Boolean = startsWith(prefix)

fun String.v(): String = substringBeforeLast(".")

fun CharSequence.d(char: Char): Boolean = endsWith(char)

/**
 * Gives "" on an empty string.
 */
fun String.c(): String = drop(1)

fun String.e(suffix: String): Boolean = endsWith(suffix)

fun String.a(): Boolean = contains(";base64", ignoreCase = true)

fun String.g(length: Int): String = padStart(length, '0')

/**
 * i(2) gives "[][]", and a count of 0 gives "".
 */
fun i(count: Int): String = "[]".repeat(count)

package kotlin.text

fun String.splitBy(vararg delimiters: String): List<String> = split(*delimiters)

fun String.replaceEvery(oldValue: String, newValue: String): String = replace(oldValue, newValue)

/**
 * Every oldChar becomes '/', so "a.b.c".replaceWithSlash('.') gives "a/b/c".
 */
fun String.replaceWithSlash(oldChar: Char): String = replace(oldChar, '/')

fun String.splitBy(vararg delimiters: Char): List<String> = split(*delimiters)

/**
 * Gives "" when there is no dot. afterLastDot() below returns the whole string in that case.
 */
fun String.afterLastDotOrEmpty(): String = substringAfterLast('.', "")

// A set bit 2 in mask makes startIndex fall back to its default value
fun CharSequence.indexOfWithDefaults(char: Char, startIndex: Int, mask: Int): Int =
    indexOf(char, if ((mask and 2) != 0) 0 else startIndex)

fun String.trimmedStart(): CharSequence = trimStart()

fun String.startsWithIgnoringCase(prefix: String): Boolean = startsWith(prefix, ignoreCase = true)

/**
 * Matches length chars of "Infinity" at thisOffset, ignoring case, so
 * "-inf".matchesInfinityAt(1, 3) is true.
 */
fun String.matchesInfinityAt(thisOffset: Int, length: Int): Boolean = regionMatches(thisOffset, "Infinity", 0, length, ignoreCase = true)

fun String.afterLastDot(): String = substringAfterLast('.')

fun String.afterFirst(delimiter: String): String = substringAfter(delimiter)

fun CharSequence.startsWithMinus(): Boolean = startsWith('-')

/**
 * Without a ';' the whole string is returned.
 */
fun String.beforeSemicolon(): String = substringBefore(';')

fun String.containsChar(char: Char): Boolean = contains(char)

fun String.afterDollar(): String = substringAfter('$')

fun String.trimmed(): CharSequence = trim()

fun String.hasPrefix(prefix: String): Boolean = startsWith(prefix)

fun String.beforeLastDot(): String = substringBeforeLast(".")

fun CharSequence.endsWithChar(char: Char): Boolean = endsWith(char)

/**
 * Gives "" on an empty string.
 */
fun String.dropFirstChar(): String = drop(1)

fun String.hasSuffix(suffix: String): Boolean = endsWith(suffix)

fun String.hasBase64Marker(): Boolean = contains(";base64", ignoreCase = true)

fun String.padWithZeros(length: Int): String = padStart(length, '0')

/**
 * arrayBrackets(2) gives "[][]", and a count of 0 gives "".
 */
fun arrayBrackets(count: Int): String = "[]".repeat(count)

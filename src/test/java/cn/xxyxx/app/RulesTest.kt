/*
 * Pins the bytes, types and rejections of parseDataUrl, and the results of small helper
 * extensions, each checked on one short input against an exact expected value.
 */
package cn.xxyxx.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The helper extensions and the data URL rules that saving and scanning rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun dataUrlsGiveTheirBytesAndType() {
        val (gif, gifType) = MainActivity.parseDataUrl("data:image/GIF;base64,R0lGOA==", "image/png")
        assertArrayEquals("GIF8".toByteArray(), gif)
        assertEquals("image/gif", gifType)
        // An empty type before ; falls back to the given mimeType, and a literal + in the payload
        // stays a + byte.
        val (raw, rawType) = MainActivity.parseDataUrl("data:;charset=x,%89PN+G", "image/png")
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), '+'.code.toByte(), 'G'.code.toByte()), raw)
        assertEquals("image/png", rawType)
        // In order: not a data URL, no comma, base64 that will not decode, and a percent escape
        // that is not hex; all of them end in IllegalArgumentException.
        for (bad in listOf("https://xxyxx.cn/a.png", "data:image/png;base64", "data:image/png;base64,A", "data:,%zz")) {
            assertThrows(IllegalArgumentException::class.java) { MainActivity.parseDataUrl(bad, null) }
        }
    }

    @Test
    fun helperExtensionsDoWhatTheirCommentsSay() {
        assertEquals("<1, 2>", StringBuilder().also { arrayOf(1, 2).joinToInAngleBrackets(it, null) }.toString())
        assertArrayEquals(intArrayOf(-1, -1), IntArray(2).also { it.fillWithMinusOne() })
        assertArrayEquals(arrayOf("b", "c", null), arrayOfNulls<String>(3).also { arrayOf("a", "b", "c").copyRangeInto(it, 0, 1, 3) })
        assertEquals("[1, 2]", listOf(1, 2).joinToStringWithDefaults(null, "[", "]", null, 1 or 32))
        assertEquals(3, listOf(1, 2, 3).sizeOrDefault())
        // An Iterable that is not a Collection gets 10 from sizeOrDefault instead of a count.
        assertEquals(10, Iterable { listOf(1).iterator() }.sizeOrDefault())
        assertEquals(listOf(1 to "a"), listOf(1, 2).zipWith(arrayListOf("a")))
        assertNull(ArrayList<Int>().smallestOrNull())
        assertThrows(NoSuchElementException::class.java) { ArrayList<Int>().lastElement() }
        assertEquals("a/b/c", "a.b.c".replaceWithSlash('.'))
        // Without a dot, afterLastDotOrEmpty gives an empty string, while afterLastDot gives the
        // whole string.
        assertEquals("", "abc".afterLastDotOrEmpty())
        assertEquals("abc", "abc".afterLastDot())
        assertEquals(1, "a.b".indexOfWithDefaults('.', 2, 2))
        assertTrue("-inf".matchesInfinityAt(1, 3))
        assertEquals("image/png", "image/png; q=1".beforeSemicolon())
        assertEquals("ab", "ab".beforeSemicolon())
        assertEquals("", "".dropFirstChar())
        assertTrue("data:image/png;BASE64,x".hasBase64Marker())
        assertFalse("data:,x".hasBase64Marker())
        // arrayBrackets(n) repeats [] n times, so 0 gives an empty string.
        assertEquals("[][]", arrayBrackets(2))
        assertEquals("", arrayBrackets(0))
    }
}

/*
 * Starts MainActivity under Robolectric and prints its title and the URL its WebView was last
 * asked to load.
 */
package cn.xxyxx.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start on this host: README's start command opens MainActivity under Robolectric and says what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val a = startApp()
        println("${a.title}: MainActivity started, WebView loading ${a.web.lastLoadedUrl}")
    }
}

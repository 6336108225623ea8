/*
 * Runs the jobs that talk to the web server against WebServer on loopback port 443, with TOKEN as
 * its one known account. Each test gets a new Host and a new server. @After stops the server so
 * the next test can bind the port again. connect comes first in the tests that need it, since
 * /images/ downloads and flagContent depend on the session it opens.
 */
package app.fenlara

import android.webkit.CookieManager
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
  private val host = Host()
  private val server = WebServer(mapOf(TOKEN to WebServer.Account(12, 3))).start()

  @After
  fun stop() = server.stop()

  private fun connect(base: String = BASE, token: String = TOKEN, locale: String = "en") =
    host.call { host.module.connect(base, token, locale, "editor", it) }

  private fun download(path: String, credential: String? = null) =
    host.call { host.module.download(BASE + path, credential, it) }

  private fun flag(csrf: String) = host.call { host.module.flagContent(BASE, "en", ID, csrf, it) }

  @Test
  fun connectOpensTheSession() {
    val session = connect().value as ReadableMap
    assertTrue(session.getString("csrf_token")!!.matches(Regex("[A-Za-z0-9]{40}")))
    assertEquals(12, session.getInt("credits"))
    assertEquals(3, session.getInt("promotional_credits"))
    // The session cookie must land in the WebView cookie store.
    assertTrue(CookieManager.getInstance().getCookie(BASE).startsWith("fenlara_session="))
  }

  @Test
  fun connectRejectsBadInputWithoutRequestAndUnknownToken() {
    val bad = listOf(
      connect(token = "rmp_short"), connect(base = "http://photoapp.example"), connect(base = "https://other.example"),
      connect(base = "$BASE/app"), connect(locale = "EN_us")
    )
    assertEquals(List(5) { "E_SESSION" }, bad.map { it.code })
    // None of the five reached the server, so these inputs are refused before any request. A
    // well-formed but unknown token gets the server's 401, which also ends as E_SESSION.
    assertEquals(0, server.requests.get())
    assertEquals("E_SESSION", connect(token = "rmp_" + "b".repeat(64)).code)
  }

  @Test
  fun downloadLandsInTheCacheByCookieOrBearer() {
    server.publish("/images/$ID/result", "image/png", byteArrayOf(1, 2, 3))
    // Parameters after the type are dropped: image/jpeg; charset=binary yields mime image/jpeg and
    // a .jpg name.
    server.publish("/api/v1/generations/$ID/download", "image/jpeg; charset=binary", byteArrayOf(4, 5))
    connect()
    assertLanded(download("/images/$ID/result"), "image/png", "png", byteArrayOf(1, 2, 3))
    // /api/v1/ paths are served only with a known bearer token, /images/ paths only with the
    // session cookie.
    assertLanded(download("/api/v1/generations/$ID/download", TOKEN), "image/jpeg", "jpg", byteArrayOf(4, 5))
  }

  private fun assertLanded(settled: Host.Settled, mime: String, ext: String, bytes: ByteArray) {
    val result = settled.value as ReadableMap
    val file = File(result.getString("path")!!)
    assertEquals(host.context.cacheDir, file.parentFile)
    assertArrayEquals(bytes, file.readBytes())
    assertEquals(mime, result.getString("mime"))
    assertTrue(result.getString("name")!!.matches(Regex("PhotoApp-[0-9]+\\.$ext")))
  }

  @Test
  fun downloadRejectsAndLeavesNoFile() {
    server.publish("/images/$ID/other", "image/png", byteArrayOf(1))
    server.publish("/images/$ID/source", "text/html", byteArrayOf(1))
    server.publish("/images/$ID/preview/1", "image/png", byteArrayOf())
    connect()
    // The server answers all three with 200, so each E_DOWNLOAD comes from the module's own checks
    // on path, type or body.
    for (path in listOf("/images/$ID/other", "/images/$ID/source", "/images/$ID/preview/1")) {
      assertEquals("E_DOWNLOAD", download(path).code)
    }
    assertEquals(0, host.context.cacheDir.listFiles()!!.size)
  }

  @Test
  fun flagContentNeedsTheSessionAndItsCsrf() {
    // Before connect there is no session cookie, so the server answers 403.
    assertEquals("E_REPORT", flag("a".repeat(40)).code)
    val csrf = (connect().value as ReadableMap).getString("csrf_token")!!
    assertEquals("E_REPORT", flag("b".repeat(40)).code)
    // Only the CSRF token issued to this session passes, and the submission id reaches the server
    // once.
    assertEquals(true, flag(csrf).value)
    assertEquals(ID, server.flags.single())
  }
}

/*
 * Checks the module jobs that need no server: the constants map, createProof, saveFile and
 * clearWebSession. Each test method gets a new class instance and so a new Host, with a freshly
 * resumed activity and module. saveFile is the one job that waits on an activity result. Its tests
 * therefore start it, read the picker intent Robolectric recorded, and answer through the
 * context's onActivityResult before awaiting.
 */
package app.fenlara

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import android.os.LocaleList
import android.webkit.CookieManager
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FenlaraFilesTest {
  private val host = Host()

  @Test
  fun packageGivesTheModule() {
    assertEquals("FenlaraFiles", host.module.name)
    assertEquals(0, FenlaraPackage().createViewManagers(host.context).size)
  }

  @Test
  fun constantsFollowLocaleAndScreen() {
    assertEquals("en-US", host.module.constants["localeTag"])
    assertEquals(false, host.module.constants["isTablet"])
    // Qualifiers changed after the module was built still show up, so the constants must be read
    // anew on each access; sw600dp is what turns isTablet true.
    RuntimeEnvironment.setQualifiers("fr-rFR-sw600dp")
    assertEquals("fr-FR", host.module.constants["localeTag"])
    assertEquals(true, host.module.constants["isTablet"])
    // The app locale set through LocaleManager must win over the fr-FR configuration.
    host.context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags("de-DE")
    assertEquals("de-DE", host.module.constants["localeTag"])
  }

  @Test
  fun createProofGivesVerifierAndChallenge() {
    val proof = host.call(host.module::createProof).value as ReadableMap
    val verifier = proof.getString("verifier")!!
    assertTrue(verifier.matches(Regex("[A-Za-z0-9_-]{64}")))
    // The challenge must be the unpadded URL-safe Base64 of the SHA-256 of the verifier's bytes; a
    // 32-byte digest gives 43 characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
    assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), proof.getString("challenge"))
    // A second call must give a new verifier, so nothing is fixed or reused.
    assertNotEquals(verifier, (host.call(host.module::createProof).value as ReadableMap).getString("verifier"))
  }

  @Test
  fun saveFileWritesThePickedTarget() {
    // The source sits in the cache directory because saveFile refuses files outside it, as the
    // next test shows.
    val source = File(host.context.cacheDir, "result.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val save = host.start { host.module.saveFile(source.path, "a/b:c.png", "image/png", it) }
    val picker = shadowOf(host.activity).nextStartedActivityForResult
    assertEquals(7142, picker.requestCode)
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
    assertEquals("image/png", picker.intent.type)
    // Slashes and colons in the name become underscores: a/b:c.png is offered as a_b_c.png.
    assertEquals("a_b_c.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
    // While a picker is open, another saveFile rejects at once with E_BUSY, so waiting on it here
    // cannot hang.
    assertEquals("E_BUSY", host.call { host.module.saveFile(source.path, "b.png", "image/png", it) }.code)
    val target = File.createTempFile("saved", ".png")
    host.context.onActivityResult(host.activity, 7142, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
    assertEquals(true, save.await().value)
    assertArrayEquals(byteArrayOf(1, 2, 3), target.readBytes())

    val cancelled = host.start { host.module.saveFile(source.path, "c.png", "image/png", it) }
    // Cancelling resolves false rather than rejecting, and null data must be accepted.
    host.context.onActivityResult(host.activity, 7142, Activity.RESULT_CANCELED, null)
    assertEquals(false, cancelled.await().value)
  }

  @Test
  fun saveFileRejectsOutsideCacheOrUnlistedType() {
    val outside = File.createTempFile("outside", ".png").apply { writeBytes(byteArrayOf(1)) }
    assertEquals("E_SAVE", host.call { host.module.saveFile(outside.path, "a.png", "image/png", it) }.code)
    val inside = File(host.context.cacheDir, "page.html").apply { writeBytes(byteArrayOf(1)) }
    // Being in the cache is not enough: a type outside the module's list, here text/html, is
    // refused too.
    assertEquals("E_SAVE", host.call { host.module.saveFile(inside.path, "a.html", "text/html", it) }.code)
  }

  @Test
  fun clearWebSessionKeepsVisitorCookies() {
    val cookies = CookieManager.getInstance()
    cookies.setCookie("https://photoapp.example", "fenlara_global_visitor=v1")
    cookies.setCookie("https://photoapp.example", "session=s1")
    cookies.setCookie("https://ru.photoapp.example", "fenlara_ru_visitor=v2")
    assertEquals(true, host.call(host.module::clearWebSession).value)
    // Robolectric's cookie store also shows a subdomain's cookies to the parent host.
    val kept = cookies.getCookie("https://photoapp.example").split("; ")
    // The visitor cookie must survive while the session cookie is gone.
    assertTrue("fenlara_global_visitor=v1" in kept && "session=s1" !in kept)
    assertEquals("fenlara_ru_visitor=v2", cookies.getCookie("https://ru.photoapp.example"))
  }
}

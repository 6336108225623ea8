/*
 * Exposes a React Native native module that gives JavaScript device constants, a sign-in proof
 * pair, and HTTPS calls to two fixed hosts that open an editor session, download results and flag
 * content. It also saves cached files through the system document picker and wipes web session
 * data. Network work and file copies are queued on one background thread, so they run one at a
 * time in call order, while cookie changes and the picker run on UI threads. Cookies that the
 * session call stores in the shared WebView cookie store are reused later by downloads and flags.
 * A save keeps its promise and source file in fields until onActivityResult consumes them, so only
 * one save can be pending at a time.
 */
package app.fenlara

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.os.Build
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class FenlaraFiles(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  ActivityEventListener {
  /**
   * Single worker thread, so every queued request or copy waits for the previous one to finish.
   */
  private val io = Executors.newSingleThreadExecutor()
  /**
   * Set while the document picker is open and cleared before the copy starts; a non-null value
   * makes saveFile reject with E_BUSY.
   */
  private var savePromise: Promise? = null
  private var saveSource: File? = null

  init {
    // Registering here lets onActivityResult receive the picker result for saveFile.
    context.addActivityEventListener(this)
  }

  override fun getName(): String = "FenlaraFiles"

  /**
   * isTablet uses a 600dp smallest-width threshold, so a device reporting 411dp gives false.
   */
  override fun getConstants(): Map<String, Any> = mapOf(
    "localeTag" to localeTag(),
    "isEmulator" to (
      Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("sdk_gphone") ||
        Build.MODEL.contains("Android SDK built for")
      ),
    "isTablet" to (context.resources.configuration.smallestScreenWidthDp >= 600),
    "isFoldable" to context.packageManager.hasSystemFeature("android.hardware.sensor.hinge_angle"),
    "externalPurchasesAllowed" to true,
    "qaBaseUrl" to "",
    "versionName" to "0.1.3.1",
    "versionCode" to 10,
    "packageName" to "app.fenlara"
  )

  private fun localeTag(): String {
    // On Android 13 and later, a locale the user chose for this app wins; otherwise the first
    // locale of the current configuration is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val locales = context.getSystemService(LocaleManager::class.java).applicationLocales
      if (!locales.isEmpty) return locales[0].toLanguageTag()
    }
    return context.resources.configuration.locales[0].toLanguageTag()
  }

  /**
   * Uses URL-safe Base64 without padding or line breaks, so 48 bytes become exactly 64 characters.
   */
  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  private fun connection(url: URL): HttpURLConnection =
    (url.openConnection() as HttpURLConnection).apply {
      connectTimeout = 20_000
      readTimeout = 60_000
      // Redirects are not followed, so a 3xx response reaches the caller as its response code;
      // flagContent relies on this to see its 302.
      instanceFollowRedirects = false
      setRequestProperty("User-Agent", "PhotoAppAndroid/0.1.3.1")
    }

  /**
   * Only HTTPS to the two listed hosts, on the default port and without user info, passes; any
   * failed check throws IllegalArgumentException, which each caller turns into its own rejection.
   */
  private fun trusted(value: String): URL {
    val url = URL(value)
    require(url.protocol == "https" && url.host in setOf("photoapp.example", "ru.photoapp.example") && (url.port == -1 || url.port == 443) && url.userInfo == null)
    return url
  }

  override fun onNewIntent(intent: Intent) = Unit

  @ReactMethod
  fun createProof(promise: Promise) {
    try {
      // The verifier is the encoded form of 48 random bytes, and the challenge is the encoded
      // SHA-256 of that string's UTF-8 bytes, so a verifier can later be checked against its
      // challenge.
      val verifier = ByteArray(48)
      SecureRandom().nextBytes(verifier)
      val encodedVerifier = b64(verifier)
      promise.resolve(
        Arguments.createMap().apply {
          putString("verifier", encodedVerifier)
          putString("challenge", b64(MessageDigest.getInstance("SHA-256").digest(encodedVerifier.toByteArray(Charsets.UTF_8))))
        }
      )
    } catch (_: Exception) {
      promise.reject("E_CRYPTO", "Cannot start sign-in")
    }
  }

  @ReactMethod
  fun connect(base: String, token: String, locale: String, tool: String, promise: Promise) {
    io.execute {
      var connection: HttpURLConnection? = null
      try {
        val baseUrl = trusted(base)
        // Only a bare origin is accepted, because the endpoint path is resolved against it below.
        require(baseUrl.path in setOf("", "/"))
        require(Pattern.compile("rmp_[A-Za-z0-9_-]{64}").matcher(token).matches())
        // The locale must be lower case: pt-br passes, en-US fails.
        require(Pattern.compile("[a-z]{2,3}(?:-[a-z0-9]{2,8}){0,2}").matcher(locale).matches())

        val url = URL(baseUrl, "/mobile/editor-session")
        connection = connection(url).apply {
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Authorization", "Bearer $token")
          setRequestProperty("Accept", "application/json")
          setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
          // Cookies already stored for the base origin are sent with the request; if the store has
          // none, no Cookie header is added.
          CookieManager.getInstance().getCookie(base)?.let { setRequestProperty("Cookie", it) }
        }
        val body =
          "locale=${URLEncoder.encode(locale, "UTF-8")}&tool=${URLEncoder.encode(tool, "UTF-8")}"
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        require(connection.responseCode == HttpURLConnection.HTTP_OK)
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // Set-Cookie headers are matched case-insensitively, and each header value is stored as a
        // separate cookie.
        val cookies = connection.headerFields
          .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
          .flatMap { it.value }
        // The latch holds one count per cookie; with no cookies it starts at zero, and the await
        // below returns true at once.
        val completed = CountDownLatch(cookies.size)
        // setCookie runs on the UI queue thread while this worker blocks on the latch; if not all
        // callbacks arrive within 10 seconds the call rejects, though cookies already set stay
        // stored.
        context.runOnUiQueueThread {
          cookies.forEach { header ->
            CookieManager.getInstance().setCookie(base, header) { completed.countDown() }
          }
        }
        require(completed.await(10, TimeUnit.SECONDS))
        CookieManager.getInstance().flush()
        promise.resolve(
          Arguments.createMap().apply {
            // A missing or wrongly typed field throws JSONException and rejects with E_SESSION,
            // even though the cookies above are already saved.
            putString("csrf_token", json.getString("csrf_token"))
            putInt("credits", json.getInt("credits"))
            putInt("promotional_credits", json.getInt("promotional_credits"))
          }
        )
      } catch (_: Exception) {
        promise.reject("E_SESSION", "Cannot connect your account")
      } finally {
        connection?.disconnect()
      }
    }
  }

  @ReactMethod
  fun download(raw: String, credential: String?, promise: Promise) {
    io.execute {
      var output: File? = null
      var connection: HttpURLConnection? = null
      try {
        val url = trusted(raw)
        // The path must match a known result shape, such as /images/ plus a 36-character hex id
        // plus /download, or a guide file name with a 12-hex-digit tag and an allowed extension.
        val pathPattern = Pattern.compile("/(?:api/v1/generations|images)/[a-fA-F0-9-]{36}/(?:result|download|stickers|source|export/(?:png|webp|avif|zip)|preview/[0-9]+)")
        val guidePackagePattern = Pattern.compile("/images/guide-result-[a-z0-9-]+\\.[a-f0-9]{12}\\.(?:jpg|png|webp|pdf|zip)")
        require(pathPattern.matcher(url.path).matches() || guidePackagePattern.matcher(url.path).matches())
        connection = connection(url)
        // A bearer credential is sent only to /api/v1/ paths; other paths, or a blank credential,
        // use the WebView cookies instead.
        if (url.path.startsWith("/api/v1/") && !credential.isNullOrBlank()) {
          require(Pattern.compile("rmp_[A-Za-z0-9_-]{64}").matcher(credential).matches())
          connection.setRequestProperty("Authorization", "Bearer $credential")
        } else {
          CookieManager.getInstance().getCookie(raw)?.let { connection.setRequestProperty("Cookie", it) }
        }
        require(connection.responseCode == HttpURLConnection.HTTP_OK)
        val rawType = connection.contentType ?: "image/png"
        // Parameters after a semicolon are dropped, so "image/jpeg; charset=binary" gives
        // image/jpeg and the extension jpg. A missing header counts as image/png, and an unlisted
        // type throws before any file is created.
        val mime = rawType.substring(0, rawType.indexOf(';').takeIf { it != -1 } ?: rawType.length)
        val ext = mapOf(
          "image/png" to "png",
          "image/jpeg" to "jpg",
          "image/webp" to "webp",
          "image/avif" to "avif",
          "application/pdf" to "pdf",
          "application/zip" to "zip"
        )[mime] ?: throw IllegalArgumentException()
        // The temporary file lives in the cache directory, which is where saveFile requires its
        // source to be.
        output = File.createTempFile("photoapp-", ".$ext", context.cacheDir)
        var total = 0L
        connection.inputStream.use { source ->
          output.outputStream().use { target ->
            val buffer = ByteArray(65_536)
            while (true) {
              val count = source.read(buffer)
              if (count < 0) break
              total += count
              // The limit is 104,857,600 bytes and is checked before each write, so a larger body
              // aborts and the catch deletes the partial file.
              require(total <= 100L * 1024L * 1024L)
              target.write(buffer, 0, count)
            }
          }
        }
        // An empty body counts as a failure.
        require(total > 0)
        promise.resolve(
          Arguments.createMap().apply {
            putString("path", output.absolutePath)
            putString("mime", mime)
            putString("name", "PhotoApp-${System.currentTimeMillis()}.$ext")
          }
        )
      } catch (_: Exception) {
        // Deletes the partial or empty file so a failed download leaves nothing in the cache.
        output?.delete()
        promise.reject("E_DOWNLOAD", "Cannot download the result")
      } finally {
        connection?.disconnect()
      }
    }
  }

  @ReactMethod
  fun flagContent(base: String, locale: String, id: String, csrf: String, promise: Promise) {
    io.execute {
      var connection: HttpURLConnection? = null
      try {
        val baseUrl = trusted(base)
        require(baseUrl.path in setOf("", "/"))
        require(Pattern.compile("[a-fA-F0-9-]{36}").matcher(id).matches())
        require(Pattern.compile("[A-Za-z0-9]{40}").matcher(csrf).matches())
        require(Pattern.compile("[a-z]{2,3}(?:-[a-z0-9]{2,8}){0,2}").matcher(locale).matches())
        // A flag needs an existing cookie for the base origin; without one, the call rejects
        // before connecting.
        val cookie = CookieManager.getInstance().getCookie(base) ?: throw IllegalStateException()
        val url = URL(baseUrl, "/ideas")
        connection = connection(url).apply {
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Accept", "application/json")
          setRequestProperty("Cookie", cookie)
          setRequestProperty("X-CSRF-TOKEN", csrf)
          setRequestProperty("X-Fenlara-App", "android")
          setRequestProperty("X-Fenlara-Locale", locale)
          setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        // Each key and value is URL-encoded and the pairs are joined with &; the generation id
        // appears both in the message text and as submission_id.
        val body = mapOf(
          "subject" to "PhotoApp content flag",
          "message" to "A user flagged generated content as inappropriate. Generation: $id",
          "consent" to "1",
          "submission_id" to id
        ).entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Success means a 302 whose Location, resolved against the request URL, points to /ideas
        // on the same host and scheme; any other status or target rejects.
        require(connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
        val redirect = URL(url, connection.getHeaderField("Location") ?: throw IllegalStateException())
        require(redirect.host == baseUrl.host && redirect.protocol == baseUrl.protocol && redirect.path == "/ideas")
        promise.resolve(true)
      } catch (_: Exception) {
        promise.reject("E_REPORT", "Cannot submit the content flag")
      } finally {
        connection?.disconnect()
      }
    }
  }

  @ReactMethod
  fun saveFile(path: String, name: String, mime: String, promise: Promise) {
    try {
      require(mime in setOf("image/png", "image/jpeg", "image/webp", "image/avif", "application/pdf", "application/zip"))
      // Canonicalizing resolves .. segments and symbolic links, so the prefix check compares the
      // real location. Including the separator also rejects a sibling folder whose name merely
      // starts with the cache path.
      val file = File(path).canonicalFile
      require(
        file.isFile &&
          file.path.startsWith(context.cacheDir.canonicalPath + File.separator) &&
          file.length() <= 100L * 1024L * 1024L
      )
      val activity = context.currentActivity ?: throw IllegalStateException()
      // This check runs after validation, so a bad request is rejected with E_SAVE even while
      // another save is open.
      if (savePromise != null) {
        promise.reject("E_BUSY", "Another save is open")
        return
      }
      savePromise = promise
      saveSource = file
      // Characters other than letters, digits, dot, underscore, space and hyphen become
      // underscores, and the result is cut to 100 characters; "my:photo?.png" becomes
      // "my_photo_.png".
      val safeName = Pattern.compile("[^\\p{L}\\p{N}._ -]")
        .matcher(name)
        .replaceAll("_")
        .take(100)
      activity.runOnUiThread {
        try {
          val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            putExtra(Intent.EXTRA_TITLE, safeName)
          }
          // onActivityResult matches this request code to pick out this picker's result.
          activity.startActivityForResult(intent, 7142)
        } catch (_: Exception) {
          // Pending state is cleared so a picker that never opened does not block later saves.
          savePromise = null
          saveSource = null
          promise.reject("E_SAVE", "Cannot open file picker")
        }
      }
    } catch (_: Exception) {
      promise.reject("E_SAVE", "Cannot save this file")
    }
  }

  @ReactMethod
  fun clearWebSession(promise: Promise) {
    context.runOnUiQueueThread {
      val manager = CookieManager.getInstance()
      val origins = listOf("https://photoapp.example", "https://ru.photoapp.example")
      // Visitor cookies are collected first and written back after the wipe.
      val cookies = origins.flatMap { origin ->
        (manager.getCookie(origin) ?: "")
          .split(";")
          .map { it.trim() }
          .filter { it.matches(Regex("fenlara_(global|ru)_visitor=.+")) }
          .map { origin to it }
      }
      // Web storage is deleted only after all cookies are gone.
      manager.removeAllCookies {
        WebStorage.getInstance().deleteAllData()
        if (cookies.isEmpty()) {
          manager.flush()
          promise.resolve(true)
          return@removeAllCookies
        }
        // Counts the pending setCookie callbacks; the last one flushes and resolves, so the
        // promise settles once. Max-Age 31536000 seconds keeps each restored cookie for 365 days.
        var remaining = cookies.size
        cookies.forEach { (origin, cookie) ->
          manager.setCookie(
            origin,
            "$cookie; Path=/; Max-Age=31536000; HttpOnly; SameSite=Lax${if (origin.startsWith("https:")) "; Secure" else ""}"
          ) {
            remaining--
            if (remaining == 0) {
              manager.flush()
              promise.resolve(true)
            }
          }
        }
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes, or results arriving with no save pending, are ignored.
    if (requestCode != 7142 || savePromise == null) return
    val promise = savePromise
    val source = saveSource
    // State is cleared before the copy, so a new saveFile can start while this file is still being
    // written.
    savePromise = null
    saveSource = null
    val target = data?.data
    // A cancelled picker resolves false rather than rejecting.
    if (target == null || resultCode != Activity.RESULT_OK || source == null) {
      promise?.resolve(false)
      return
    }
    io.execute {
      try {
        // The copy runs on the worker queue, opens the target in write mode and leaves the source
        // cache file in place.
        val output = context.contentResolver.openOutputStream(target, "w")!!
        output.use { out -> source.inputStream().use { input -> input.copyTo(out) } }
        promise?.resolve(true)
      } catch (_: Exception) {
        promise?.reject("E_SAVE", "Cannot write this file")
      }
    }
  }
}

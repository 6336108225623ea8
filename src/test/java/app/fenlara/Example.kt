/*
 * Runs every job once, in an order the jobs depend on. connect comes first because the server
 * answers /images/ requests only when they carry the session cookie connect obtains. download then
 * resolves with the map that gives saveFile its path, name and mime, and flagContent must send the
 * CSRF token from connect's map. The server is stopped in finally so port 443 is released even
 * when a job throws.
 */
package app.fenlara

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReadableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * The start, doing React Native's part and no more: the web server's stand-in with one account and
 * one published result, the module from FenlaraPackage, and each job called in turn, printing what
 * its promise gives back. Left out of the test run; `mvn -q test -Dtest=Example` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val server = WebServer(mapOf(TOKEN to WebServer.Account(12, 3))).start()
    try {
      // Published before the download job asks for it; the server answers 404 for any path not
      // published.
      server.publish("/images/$ID/result", "image/png", byteArrayOf(-119, 80, 78, 71))
      val host = Host()
      val module = host.module
      println("constants: ${module.constants}")
      println("createProof: ${host.call(module::createProof)}")
      val session = host.call { module.connect(BASE, TOKEN, "en", "editor", it) }
      println("connect: $session")
      val download = host.call { module.download("$BASE/images/$ID/result", null, it) }
      println("download: $download")
      val result = download.value as ReadableMap
      // Started, not awaited: saveFile settles only after the picker returns, so awaiting here
      // would just run out the 30-second limit.
      val save = host.start { module.saveFile(result.getString("path")!!, result.getString("name")!!, result.getString("mime")!!, it) }
      val target = File(Files.createTempDirectory("saved").toFile(), result.getString("name")!!)
      val picker = shadowOf(host.activity).nextStartedActivityForResult
      // Answers the picker as if the user chose a new file, using the request code the module
      // launched with.
      host.context.onActivityResult(host.activity, picker.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
      println("saveFile: ${save.await()} (${target.length()} bytes in $target)")
      val csrf = (session.value as ReadableMap).getString("csrf_token")!!
      println("flagContent: ${host.call { module.flagContent(BASE, "en", ID, csrf, it) }}")
      println("clearWebSession: ${host.call(module::clearWebSession)}")
    } finally {
      server.stop()
    }
  }
}

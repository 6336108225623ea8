// Stand-in for the app's web server (https://photoapp.example and https://ru.photoapp.example on
// port 443), which can't be had here: a small HTTPS server on this machine's loopback address. The
// test JVM's settings point both names here (stubs/hosts) and trust its key (stubs/server.p12). It
// keeps the accounts it is started with, the sessions it opens (each one's CSRF token), what is
// published to it and the submission ids flagged to it.
package app.fenlara

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** [accounts] maps each bearer token to its account. */
class WebServer(private val accounts: Map<String, Account>) {
  class Account(val credits: Int, val promotionalCredits: Int)
  private val sessions = ConcurrentHashMap<String, String>()
  private val published = ConcurrentHashMap<String, Pair<String, ByteArray>>()
  private val random = SecureRandom()
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
  val flags = CopyOnWriteArrayList<String>()
  val requests = AtomicInteger()

  /** Serves [bytes] as [type] at [path] from now on. */
  fun publish(path: String, type: String, bytes: ByteArray) {
    published[path] = type to bytes
  }

  fun start() = apply {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
    val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) })
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    requests.incrementAndGet()
    val path = exchange.requestURI.path
    val account = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it in accounts }
    val sessionCsrf = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
      .firstNotNullOfOrNull { if (it.startsWith("fenlara_session=")) sessions[it.substringAfter('=')] else null }
    when {
      exchange.requestMethod == "POST" && path == "/mobile/editor-session" -> {
        val form = form(exchange)
        if (account == null) return reply(exchange, 401)
        if (form["locale"].isNullOrEmpty() || form["tool"] == null) return reply(exchange, 400)
        val id = token(32)
        val csrf = token(40)
        sessions[id] = csrf
        exchange.responseHeaders.add("Set-Cookie", "fenlara_session=$id; Path=/; Secure; HttpOnly")
        val held = accounts.getValue(account)
        val json = """{"csrf_token":"$csrf","credits":${held.credits},"promotional_credits":${held.promotionalCredits}}"""
        reply(exchange, 200, "application/json", json.toByteArray())
      }
      exchange.requestMethod == "POST" && path == "/ideas" -> {
        if (sessionCsrf == null || exchange.requestHeaders.getFirst("X-CSRF-TOKEN") != sessionCsrf) return reply(exchange, 403)
        flags += form(exchange)["submission_id"].orEmpty()
        exchange.responseHeaders.add("Location", "/ideas")
        reply(exchange, 302)
      }
      exchange.requestMethod == "GET" && (path.startsWith("/api/v1/") || path.startsWith("/images/")) -> {
        if (if (path.startsWith("/api/v1/")) account == null else sessionCsrf == null) return reply(exchange, 401)
        val (type, bytes) = published[path] ?: return reply(exchange, 404)
        reply(exchange, 200, type, bytes)
      }
      else -> reply(exchange, 404)
    }
  }

  private fun form(exchange: HttpExchange): Map<String, String> =
    exchange.requestBody.bufferedReader().readText().split("&").filter { '=' in it }.associate {
      URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

  private fun token(length: Int): String {
    val letters = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    return String(CharArray(length) { letters[random.nextInt(letters.size)] })
  }

  private fun reply(exchange: HttpExchange, code: Int, type: String? = null, body: ByteArray = ByteArray(0)) {
    type?.let { exchange.responseHeaders.add("Content-Type", it) }
    // One exchange a connection: on a kept-alive TLS connection JDK's HttpsServer was seen to miss a request.
    exchange.responseHeaders.add("Connection", "close")
    exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    exchange.responseBody.write(body)
  }
}

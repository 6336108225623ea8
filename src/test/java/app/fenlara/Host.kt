/*
 * Sets up in a Robolectric JVM what a React Native host provides, so tests can call module methods
 * directly. The activity is built and resumed, then passed to onHostResume so the context has a
 * current activity for saveFile's picker. Promises are dynamic proxies that record the first
 * argument of whichever method is called. start hands one to a job and returns at once, while call
 * also waits for it.
 */
package app.fenlara

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

const val BASE = "https://photoapp.example"
const val ID = "0f8c2a4e-6b1d-4c3a-9e5f-7a2b8d1c0e93"
/**
 * Shaped as connect accepts, and used as WebServer's account key in the tests, so the server knows
 * it.
 */
val TOKEN = "rmp_" + "a".repeat(64)

/** The host's part, as React Native does it: a bridge context with its queue threads, an activity resumed. */
class Host {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context = BridgeReactContext(RuntimeEnvironment.getApplication()).apply {
    initializeMessageQueueThreads(
      ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(), QueueThreadExceptionHandler { throw it })
    )
    onHostResume(activity)
  }
  val module = FenlaraPackage().createNativeModules(context).single() as FenlaraFiles

  /** What a promise was settled with: the resolved value, or the reject code. */
  class Settled(val value: Any?, val code: String?) {
    override fun toString() = code?.let { "rejected $it" } ?: value.toString()
  }

  /** A promise handed to the module; [await] runs the main looper until it settles. */
  class Pending {
    private val done = CountDownLatch(1)
    @Volatile private var settled: Settled? = null
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      settled = if (method.name == "resolve") Settled(args?.get(0), null) else Settled(null, args?.get(0) as? String)
      done.countDown()
      null
    } as Promise

    fun await(): Settled {
      val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
      while (!done.await(10, TimeUnit.MILLISECONDS)) {
        check(System.nanoTime() < end) { "the promise did not settle" }
        // Idling the main looper between 10 ms waits lets work the module posted to the main
        // thread run while this thread waits.
        shadowOf(Looper.getMainLooper()).idle()
      }
      return settled!!
    }
  }

  fun start(job: (Promise) -> Unit) = Pending().also { job(it.promise) }

  fun call(job: (Promise) -> Unit) = start(job).await()
}

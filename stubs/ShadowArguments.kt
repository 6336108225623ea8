// Stand-in for the host's JNI maps: React Native's Arguments.createMap() builds a WritableNativeMap,
// which needs React Native's native library, and no JVM loads it. This Robolectric shadow returns
// React Native's own pure-Java JavaOnlyMap instead, on every thread.
package app.fenlara

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}

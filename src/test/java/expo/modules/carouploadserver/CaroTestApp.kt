/*
 * Boots MainActivity under Robolectric, whose create step starts the application's ExpoReactHost.
 * It then takes the CaroUploadServer module from that host and records every event of its five
 * kinds. Tests call module functions through call and read events back by name, while http reaches
 * the server over loopback. close must run after each test to switch the frame off and destroy the
 * host's modules.
 */
package expo.modules.carouploadserver

import com.dalnomex.caro.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the app as Android does and reaches the module as the JS app does, recording its events. */
class CaroTestApp {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoReactHost
  val caro = host.requireNativeModule("CaroUploadServer")
  val context = RuntimeEnvironment.getApplication()
  /**
   * Listeners may fire on server threads. events() filters under the list's lock because iterating
   * a synchronized list needs that lock held.
   */
  val events: MutableList<Pair<String, Map<String, Any?>>> = Collections.synchronizedList(ArrayList())

  init {
    for (e in listOf("onServerState", "onServerError", "onUpload", "onUploadFailed", "onPowerEvent")) {
      caro.addListener(e) { events.add(e to it) }
    }
  }

  fun events(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

  @Suppress("UNCHECKED_CAST")
  fun call(function: String, vararg args: Any?) = caro.call(function, *args) as Map<String, Any?>

  /** Starts the server on a free port and returns it. */
  fun startServer(): Int = (call("start", 0)["port"] as Number).toInt()

  fun close() {
    caro.call("setFrameEnabled", false)
    host.destroy()
  }
}

class Reply(val status: Int, val body: ByteArray, val type: String?) {
  val text get() = String(body, Charsets.UTF_8)
}

fun http(port: Int, path: String, post: String? = null): Reply {
  val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
  if (post != null) {
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.outputStream.use { it.write(post.toByteArray(Charsets.UTF_8)) }
  }
  val status = conn.responseCode
  // HttpURLConnection throws from inputStream for statuses of 400 and up, so those bodies are read
  // from errorStream. A null stream gives an empty body.
  val body = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
  return Reply(status, body, conn.contentType)
}

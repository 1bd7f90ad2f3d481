import com.dalnomex.caro.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Caro's start: Android launches MainActivity (and with it the app), then this plays the JS app's
 * part. It finds the module, starts the server and the frame, hands it the photos of a folder, and
 * prints the URLs and every event until the time is up.
 *   -Dcaro.port (8080) -Dcaro.seconds (600) -Dcaro.photos (a folder of images, optional)
 */
@RunWith(RobolectricTestRunner::class)
class CaroExample {
  @Test
  fun run() {
    val port = System.getProperty("caro.port")?.toIntOrNull() ?: 8080
    val seconds = System.getProperty("caro.seconds")?.toLongOrNull() ?: 600L
    val photos = System.getProperty("caro.photos").orEmpty()

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (activity.get().application as ReactApplication).reactHost as ExpoReactHost
    val caro = host.requireNativeModule("CaroUploadServer")
    for (event in listOf("onServerState", "onServerError", "onUpload", "onUploadFailed", "onPowerEvent")) {
      caro.addListener(event) { println("[事件] $event $it") }
    }

    val server = caro.call("start", port) as Map<*, *>
    caro.call("setFrameEnabled", true)
    val files = File(photos).listFiles()?.filter { it.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif") }
    if (!files.isNullOrEmpty()) {
      val manifest = JSONArray()
      files.sortedBy { it.name }.forEachIndexed { i, f ->
        manifest.put(JSONObject().put("id", "p$i").put("uri", "file://" + f.absolutePath).put("name", f.name).put("mtime", f.lastModified()))
      }
      println("相框清单：${caro.call("setFrameManifest", manifest.toString())}")
    }
    val frame = caro.call("frameInfo") as Map<*, *>
    println("上传页：${server["url"]}/")
    println("相框：${frame["ipUrl"]}  ${frame["shortUrl"]}")
    Thread.sleep(seconds * 1000)
    caro.call("setFrameEnabled", false)
    host.destroy()
  }
}

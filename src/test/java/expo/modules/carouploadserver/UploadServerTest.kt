/*
 * Tests the upload server through the module and HTTP. Start emits a running state with the URL,
 * probe and /ping reach the server, and stop emits stopped. Starting on a taken port throws
 * BIND_FAILED and emits an error. Uploads are JSON with base64 data, stored under
 * filesDir/caro-p2p and reported with their metadata until the free quota of 50 is used up; after
 * that they get 403. Further tests cover the upload page, the exifr script, weather icons and 400
 * replies for malformed uploads.
 */
package expo.modules.carouploadserver

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadServerTest {
  private val app = CaroTestApp()

  @After
  fun tearDown() = app.close()

  /**
   * The data is base64 without line breaks. The capture time and coordinates are what the onUpload
   * event is expected to echo.
   */
  private fun upload(port: Int, name: String, bytes: ByteArray) = http(
    port, "/upload",
    """{"name":"$name","mime":"image/jpeg","takenAt":"2024:05:01 08:30:00","lat":31.2,"lng":121.5,""" +
      """"data":"${Base64.encodeToString(bytes, Base64.NO_WRAP)}"}""",
  )

  @Test
  fun startProbeStopAndPortTaken() {
    val port = app.startServer()
    assertEquals("running", app.events("onServerState").last()["state"])
    assertTrue((app.events("onServerState").last()["url"] as String).endsWith(":$port"))
    assertEquals(true, app.call("probe", port)["ok"])
    assertEquals("ok", http(port, "/ping").text)
    assertEquals(404, http(port, "/nothing").status)
    app.caro.call("stop")
    assertEquals("stopped", app.events("onServerState").last()["state"])
    // the JVM closes a socket that another thread is accepting on once that thread wakes
    val deadline = System.currentTimeMillis() + 2000
    // Checks every 50 ms, for up to 2 seconds, until probe sees the port closed.
    while (app.call("probe", port)["ok"] == true && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals(false, app.call("probe", port)["ok"])

    // A plain ServerSocket holds the port, so the server's bind fails.
    ServerSocket(0).use { taken ->
      try {
        app.call("start", taken.localPort)
        fail("start on a taken port must throw")
      } catch (e: IllegalStateException) {
        assertTrue(e.message!!.startsWith("BIND_FAILED"))
      }
      // Exactly one onServerError event is emitted, and it names the refused port.
      assertEquals(taken.localPort, app.events("onServerError").single()["port"])
    }
  }

  @Test
  fun uploadLandsAndIsListedUntilTheFreeQuotaEnds() {
    val port = app.startServer()
    // The 3000 bytes cycle through 0 to 250, so the stored copy can be compared byte for byte.
    val photo = ByteArray(3000) { (it % 251).toByte() }
    val reply = upload(port, "IMG 1.jpg", photo)
    assertEquals(200, reply.status)
    val event = app.events("onUpload").single()
    assertEquals("2024:05:01 08:30:00", event["takenAt"])
    assertEquals(31.2, event["lat"])
    assertEquals(1, event["quotaUsed"])
    val stored = File(app.context.filesDir, "caro-p2p/${event["fileName"]}")
    // The space in IMG 1.jpg becomes an underscore, behind a prefix that ends in an underscore.
    assertTrue(stored.name.endsWith("_IMG_1.jpg"))
    assertTrue(photo.contentEquals(stored.readBytes()))

    @Suppress("UNCHECKED_CAST")
    val listed = app.caro.call("listReceived") as List<Map<String, Any?>>
    assertEquals(listOf(stored.name), listed.map { it["fileName"] })
    // bytes comes back as a Long.
    assertEquals(3000L, listed[0]["bytes"])

    // Uploads 2 to 50 succeed. The 51st gets 403 with a quota error and one onUploadFailed event,
    // and the page shows the limit reached. Exactly 50 files remain, and the saved count is 50.
    for (i in 2..50) assertEquals(200, upload(port, "p$i.jpg", byteArrayOf(1, 2, 3)).status)
    val refused = upload(port, "p51.jpg", byteArrayOf(1, 2, 3))
    assertEquals(403, refused.status)
    assertTrue(refused.text.contains("\"error\":\"quota\""))
    assertEquals("quota", app.events("onUploadFailed").single()["reason"])
    assertTrue(http(port, "/").text.contains("已达免费额度（50 张）"))
    assertEquals(50, File(app.context.filesDir, "caro-p2p").listFiles()!!.size)
    assertEquals(50, app.context.getSharedPreferences("caro-frame-prefs", Context.MODE_PRIVATE).getInt("scan_upload_used", 0))
  }

  @Test
  fun uploadPageExifrAndWeatherIcons() {
    val port = app.startServer()
    val page = http(port, "/")
    assertEquals(200, page.status)
    // Before any upload, the page shows all 50 free photos left and loads exifr from this server.
    assertTrue(page.text.contains("<div class=\"quota\">免费版剩余 50 张</div>"))
    assertTrue(page.text.contains("<script src=\"/exifr.js\"></script>"))
    val exifr = http(port, "/exifr.js")
    // The server returns the lite UMD build from node_modules unchanged; the path is relative to
    // the test's working directory.
    assertTrue(exifr.body.contentEquals(File("node_modules/exifr/dist/lite.umd.js").readBytes()))
    val icon = http(port, "/wx/day_sunny.png")
    assertEquals("image/png", icon.type)
    // Bytes 1 to 3 of every PNG signature spell PNG.
    assertEquals("PNG", String(icon.body, 1, 3, Charsets.US_ASCII))
    // An unknown icon name gets 404.
    assertEquals(404, http(port, "/wx/tornado.png").status)
  }

  @Test
  fun badUploadsAre400() {
    val port = app.startServer()
    assertEquals(400, http(port, "/upload", "{not json").status)
    val empty = http(port, "/upload", """{"name":"a.jpg","data":""}""")
    assertEquals(400, empty.status)
    assertTrue(empty.text.contains("empty data"))
    assertEquals(400, http(port, "/upload", """{"name":"a.jpg","data":"A"}""").status)
    // Across the three bad uploads, exactly one onUploadFailed event is emitted, with reason
    // decode. No folder is created and no upload is reported.
    assertEquals("decode", app.events("onUploadFailed").single()["reason"])
    assertFalse(File(app.context.filesDir, "caro-p2p").exists())
    assertTrue(app.events("onUpload").isEmpty())
  }
}

/*
 * Exercises the photo frame through the module and the local HTTP server. Manifests are filtered,
 * capped at the free limit, served as /photos.json and reloaded from disk by a fresh host. Photos
 * are scaled to the asked width and cached, and the size read from the source goes back into the
 * manifest. Other tests cover the frame page, option validation, weather JSON, request counters,
 * and copying files into the frame folder with JPEG transcoding. Source images are generated under
 * cacheDir and each test closes the app.
 */
package expo.modules.carouploadserver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.facebook.react.PackageList
import expo.modules.ExpoReactHostFactory
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameTest {
  private val app = CaroTestApp()
  /**
   * Sources sit in cacheDir/src, apart from the frame's folders under filesDir.
   */
  private val photos = File(app.context.cacheDir, "src").apply { mkdirs() }

  @After
  fun tearDown() = app.close()

  private fun image(name: String, w: Int, h: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // A strong red fill lets a decoded thumbnail be checked by its red channel.
    bitmap.eraseColor(Color.rgb(200, 60, 20))
    return File(photos, name).apply { outputStream().use { bitmap.compress(format, 90, it) } }
  }

  /** A 24-bit BMP, a format the frame does not keep as it is. */
  private fun bmp(name: String, w: Int, h: Int): File {
    // BMP rows are padded to a multiple of 4 bytes. At width 120, 360 bytes needs no padding,
    // while width 5 gives 15 bytes, rounded up to 16.
    val row = (w * 3 + 3) / 4 * 4
    val buf = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN)
    // The 14-byte file header holds the signature, total size, a reserved field and pixel offset
    // 54, which is 14 plus the 40-byte info header.
    buf.put('B'.code.toByte()).put('M'.code.toByte()).putInt(54 + row * h).putInt(0).putInt(54)
    // The 40-byte info header holds width, a positive height, 1 plane and 24 bits with no
    // compression. It then gives the image size, the two resolution fields and empty palette
    // counts.
    buf.putInt(40).putInt(w).putInt(h).putShort(1).putShort(24).putInt(0).putInt(row * h).putInt(2835).putInt(2835).putInt(0).putInt(0)
    // All pixel bytes get the same value.
    for (i in 54 until buf.capacity()) buf.put(i, 0x7F)
    return File(photos, name).apply { writeBytes(buf.array()) }
  }

  /**
   * A manifest entry. A null file gives an empty uri and name and an mtime of 0. w and h default
   * to 0, and the photo test shows that 0 replaced by the size read from the source.
   */
  private fun entry(id: String, f: File?, w: Int = 0, h: Int = 0) = JSONObject()
    .put("id", id).put("uri", f?.let { "file://" + it.path } ?: "").put("name", f?.name ?: "").put("w", w).put("h", h)
    .put("mtime", f?.lastModified() ?: 0L)

  @Test
  fun manifestIsCappedListedAndPersisted() {
    val port = app.startServer()
    // entries with no id or no uri are dropped before the cap
    val list = JSONArray().put(entry("", File(photos, "x.jpg"))).put(entry("nouri", null))
    // Two invalid entries plus 31 valid ones: once the two are dropped, 31 remain and the free cap
    // cuts them to 30.
    for (i in 1..31) list.put(entry("p$i", File(photos, "p$i.jpg"), 400, 300))
    val result = app.call("setFrameManifest", list.toString())
    assertEquals(30, result["count"])
    assertEquals(true, result["free"])
    assertEquals(30, result["limit"])

    val json = JSONObject(http(port, "/photos.json").text)
    assertEquals(30, json.getInt("count"))
    // Photo URLs are /photos/<id> with a default width of 1280, and dims keep the w and h given in
    // the entry.
    assertEquals("/photos/p1?w=1280", json.getJSONArray("photos").getString(0))
    assertEquals("[400,300]", json.getJSONArray("dims").getJSONArray(0).toString())

    // a module created anew reads the manifest back from disk
    val host = ExpoReactHostFactory.getDefaultReactHost(app.context, PackageList(app.context).packages) as expo.modules.ExpoReactHost
    // start() creates a new module instance and runs its create block. destroy() below tears down
    // only this second host.
    host.start()
    assertEquals(30, (host.requireNativeModule("CaroUploadServer").call("frameInfo") as Map<*, *>)["count"])
    host.destroy()
  }

  @Test
  fun photoIsScaledCachedAndHealed() {
    val port = app.startServer()
    val src = image("big.jpg", 1600, 1000)
    app.call("setFrameManifest", JSONArray().put(entry("big", src)).toString())

    // A 1600×1000 source asked for at w=640 comes back as 640×400, keeping the 1.6 ratio.
    val first = http(port, "/photos/big?w=640")
    assertEquals(200, first.status)
    assertEquals("image/jpeg", first.type)
    // inJustDecodeBounds reads only the size, without decoding pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(first.body, 0, first.body.size, opts)
    assertEquals(640, opts.outWidth)
    assertEquals(400, opts.outHeight)
    val bitmap = BitmapFactory.decodeByteArray(first.body, 0, first.body.size)
    // The centre pixel keeps the red fill through scaling and re-encoding.
    assertTrue(Color.red(bitmap.getPixel(320, 200)) > 150)
    // the size learnt from the source goes into the manifest
    assertEquals("[1600,1000]", JSONObject(http(port, "/photos.json").text).getJSONArray("dims").getJSONArray(0).toString())

    // the second time comes from the cache, without the source
    assertTrue(src.delete())
    assertTrue(first.body.contentEquals(http(port, "/photos/big?w=640").body))
    // With the source gone, only the already cached width is served. Width 320, never cached, gets
    // 404, as does an unknown id.
    assertEquals(404, http(port, "/photos/big?w=320").status)
    assertEquals(404, http(port, "/photos/unknown?w=640").status)
    // Returns 1, the single thumbnail cached above.
    assertEquals(1, app.caro.call("clearFrameThumbs"))
  }

  @Test
  fun framePageSettingsAndWeather() {
    val port = app.startServer()
    // /f and /frame serve the same page.
    for (path in listOf("/f", "/frame")) assertTrue(http(port, path).text.contains("<title>Caro 副屏</title>"))

    app.call("setFrameOptions", mapOf("sec" to 2.0, "fit" to "dir", "sz" to "l", "n1" to "2330", "sort" to "name", "wx" to true))
    // The second call's invalid fit, n1, sort and sz leave the first call's values in place. Its
    // sec of 900 is clamped to 300, and wx stays true because the call omits it. The sz option is
    // read back as size.
    app.call("setFrameOptions", mapOf("sec" to 900, "fit" to "x", "n1" to "2400", "sort" to "y", "sz" to "xl"))
    val settings = JSONObject(http(port, "/api/frame/settings").text)
    assertEquals(300, settings.getInt("sec"))
    assertEquals("dir", settings.getString("fit"))
    assertEquals("l", settings.getString("size"))
    assertEquals("2330", settings.getString("n1"))
    assertEquals("name", settings.getString("sort"))
    assertTrue(settings.getBoolean("wx"))

    // Before any weather is set, the endpoint returns an error object.
    assertEquals("{\"error\":true}", http(port, "/weather.json").text)
    assertEquals(true, app.call("setFrameWeather", """{"icon":"day_sunny","temp":21,"city":"上海"}""")["ok"])
    // Text that does not parse is refused with ok false and leaves the stored weather as it was.
    assertEquals(false, app.call("setFrameWeather", "not json")["ok"])
    for (path in listOf("/weather.json", "/wx.json")) {
      val wx = JSONObject(http(port, path).text)
      assertEquals("day_sunny", wx.getString("icon"))
      assertEquals(21, wx.getInt("temp"))
    }
    // The city of the stored weather shows up in the module's diagnostics.
    assertEquals("上海", app.call("frameDiag")["weatherCity"])
  }

  @Test
  fun diagnosticsCountRequestsAndPhotos() {
    val port = app.startServer()
    val src = image("a.png", 300, 200, Bitmap.CompressFormat.PNG)
    app.call("setFrameManifest", JSONArray().put(entry("a", src)).toString())
    http(port, "/ping")
    http(port, "/photos/a?w=128")
    val diag = JSONObject(http(port, "/api/frame/diag").text)
    // The three requests are /ping, the photo and this diag request itself. Only the photo counts
    // as a photo request, and the loopback address is listed once.
    assertEquals(3, diag.getInt("requests"))
    assertEquals(1, diag.getInt("photoRequests"))
    assertEquals("[\"127.0.0.1\"]", diag.getJSONArray("clients").toString())
    assertEquals(1, diag.getInt("photoCount"))
    assertEquals("free", diag.getString("tier"))
    assertEquals(30, diag.getInt("freeLimit"))
    val map = app.call("frameDiag")
    // frameDiag is a module call, not an HTTP request, so the count stays 3.
    assertEquals(3, map["requests"])
    assertEquals("http://caro.local:$port/f", map["url"])
  }

  @Test
  fun copyToFrameKeepsOrTranscodesAndClears() {
    val jpg = image("a.jpg", 320, 240)
    val png = image("b.png", 200, 200, Bitmap.CompressFormat.PNG)
    val bmp = bmp("c.bmp", 120, 80)
    // Four sources with target names: a JPEG, a PNG, a BMP and a missing file. Three copies
    // succeed and one fails.
    val result = app.call(
      "copyToFrame",
      listOf("file://" + jpg.path, "file://" + png.path, "file://" + bmp.path, "file:///no/such.jpg"),
      listOf("one.jpg", "two", "three", "four"),
    )
    assertEquals(3, result["ok"])
    assertEquals(1, result["failed"])
    val dir = File(app.context.filesDir, "caro-frame")
    assertTrue(jpg.readBytes().contentEquals(File(dir, "one.jpg").readBytes()))
    // The JPEG and the PNG are copied byte for byte, and the extensionless name two becomes
    // two.png.
    assertTrue(png.readBytes().contentEquals(File(dir, "two.png").readBytes()))
    val converted = BitmapFactory.decodeFile(File(dir, "three.jpg").path)
    assertEquals(120, converted.width)
    // The BMP is transcoded to JPEG: it keeps its 120-pixel width and starts with the JPEG marker
    // byte 0xFF.
    assertEquals(0xFF.toByte(), File(dir, "three.jpg").readBytes()[0])
    // A failed source leaves no file behind.
    assertFalse(File(dir, "four.jpg").exists())

    // Returns 3, the files copied above, and empties the folder.
    assertEquals(3, app.caro.call("clearFramePhotos"))
    assertEquals(0, dir.listFiles()!!.size)
  }
}

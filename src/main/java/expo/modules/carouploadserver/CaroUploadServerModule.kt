/*
 * Runs a small HTTP/1.1 server on a raw ServerSocket inside an Expo module, so phones on the same
 * network can upload photos and a second screen can show a photo frame. start binds the socket, an
 * accept thread spawns one daemon thread per connection, and handle parses the request line and
 * headers byte by byte before routing to the upload, asset, manifest, thumbnail, weather and
 * diagnostics handlers; every response closes the connection. Frame state lives in this instance:
 * the manifest list, display settings, weather cache and request stats. Connection threads read it
 * while JS calls write it, so it is guarded by frameLock, weatherLock, statsLock or @Volatile.
 * Enabling the frame starts the frame service, mDNS with background retries, a Wi-Fi callback and
 * an NSD fallback, and disabling tears them down again.
 */
package expo.modules.carouploadserver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.math.roundToInt
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Ten minutes; an IP not seen for longer than this drops out of the recent-client list in
 * diagnostics.
 */
private const val CLIENT_TTL_MS = 10 * 60 * 1000L
/**
 * Cap on how many client IPs the diagnostics list returns.
 */
private const val DIAG_MAX_CLIENTS = 8
private const val FRAME_DIR = "caro-frame"
private const val FRAME_MANIFEST_FILE = "manifest.json"
private const val FRAME_MANIFEST_HARD_MAX = 500
/**
 * 40 MiB; a source file larger than this is refused both when a thumbnail is built and when a
 * photo is copied into the frame folder.
 */
private const val FRAME_MAX_SRC_BYTES = 40L * 1024 * 1024
private const val FRAME_THUMB_DEFAULT_W = 1280
private const val FRAME_THUMB_DIR = "frame-thumbs"
private const val FRAME_THUMB_MAX_BYTES = 1200L * 1024 * 1024
private const val FRAME_THUMB_MAX_FILES = 1500
/**
 * Width cap used only by copyToFrame when it has to re-encode a format outside the raw-copy
 * whitelist.
 */
private const val FRAME_TRANSCODE_MAX_W = 2560
private const val FREE_SCAN_UPLOAD_LIMIT = 50
private const val KEY_SCAN_UPLOAD_USED = "scan_upload_used"
/**
 * Together with MDNS_RETRY_MS this allows 20 retries 30 s apart, about ten minutes, after a failed
 * mDNS start.
 */
private const val MDNS_RETRY_MAX = 20
private const val MDNS_RETRY_MS = 30_000L
/**
 * Two hours; pushed weather older than this is no longer served.
 */
private const val WEATHER_PUSH_TTL_MS = 2 * 60 * 60 * 1000L

/**
 * Extensions that cleanupLegacySnapshotPhotos treats as leftover images in the frame folder.
 */
internal val FRAME_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif")

/**
 * Fixed body served on the weather routes when nothing fresh has been pushed.
 */
internal val WEATHER_ERROR = "{\"error\":true}".toByteArray(Charsets.UTF_8)

/**
 * Whitelist for /wx/<name>.png; any other name gets 404 before the asset folder is touched, so the
 * request path cannot pick arbitrary assets.
 */
internal val WEATHER_ICON_NAMES = setOf(
  "day_sunny",
  "day_cloudy",
  "cloudy",
  "cloud",
  "day_rain",
  "day_showers",
  "day_snow",
  "day_thunderstorm",
  "night_clear",
  "night_cloudy",
  "night_rain",
  "night_showers",
  "night_snow",
  "night_thunderstorm",
  "fog",
  "stars",
)

// Caro Android P2P 接收服务
//   Event("onUpload")  → 收到一张照片落盘后：{ fileName, path, bytes, takenAt, lat, lng, ... }
//   Event("onUploadFailed") → 解码失败 / 写盘失败 / 超出免费额度
//   POST /upload，体 { name, mime, takenAt?, lat?, lng?, data(base64) }

class CaroUploadServerModule : Module() {
  // MARK: - JS 接口
  override fun definition() = ModuleDefinition {
    Name("CaroUploadServer")
    // These names must match every sendEvent call in this class and in the power callback.
    Events("onServerState", "onServerError", "onUpload", "onUploadFailed", "onPowerEvent")

    OnCreate {
      // The lambda captures this module, so power events reach JS only after OnCreate has run;
      // until then the receiver finds a null callback and skips the event.
      CaroPowerReceiver.onPowerEvent = { action -> sendEvent("onPowerEvent", mapOf("action" to action)) }
    }
    // These two hooks keep CaroPowerReceiver.appForeground in step with the activity, and the
    // receiver reads it both when launching and when deciding to go home.
    OnActivityEntersForeground { CaroPowerReceiver.appForeground = true }
    OnActivityEntersBackground { CaroPowerReceiver.appForeground = false }
    // Stopping on destroy closes the listening socket, so the port is released with the module.
    OnDestroy { stop() }

    // start throws on a bind failure, so the JS call fails after an onServerError event has been
    // sent.
    Function("start") { port: Int -> start(port) }
    Function("stop") { stop() }
    Function("probe") { port: Int -> probe(port) }
    Function("listReceived") { listReceived() }
    Function("setFrameManifest") { json: String -> setFrameManifest(json) }
    Function("setFrameOptions") { options: Map<String, Any?> -> setFrameOptions(options) }
    Function("setFrameEnabled") { enabled: Boolean -> setFrameEnabled(enabled) }
    Function("frameInfo") { frameInfo() }
    Function("frameDiag") { frameDiagMap() }
    Function("setFrameWeather") { json: String -> setFrameWeather(json) }
    Function("clearFrameThumbs") { clearFrameThumbs() }
    Function("clearFramePhotos") { clearFramePhotos() }
    Function("copyToFrame") { uris: List<String>, names: List<String> -> copyToFrame(uris, names) }
    Function("licenseInfo") { licenseInfoMap() }
    Function("saveLicense") { json: String ->
      val info = CaroLicense.save(requireContext(), json)
      mapOf("tier" to info.tier, "mid" to info.mid, "exp" to info.exp, "error" to info.reason)
    }
    Function("clearLicense") { CaroLicense.clear(requireContext()) }
    Function("setPowerLaunch") { enabled: Boolean -> CaroPowerReceiver.setEnabled(requireContext(), enabled) }
    // The value is stored as given; the receiver only gives "nothing" and "home" special handling
    // and forwards any other value to JS.
    Function("setPowerOffAction") { action: String ->
      requireContext().getSharedPreferences(CaroFrameService.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(CaroPowerReceiver.KEY_POWER_OFF_ACTION, action).apply()
    }
  }

  // Throws when the React context is gone, which fails the JS call that needed it.
  private fun requireContext(): Context = appContext.reactContext ?: throw IllegalStateException("no context")

  // MARK: - HTTP 服务

  // 当前监听的实际端口；起服后填入，停服置 0
  private var boundPort = 0

  // 当前服务端 socket；null 表示未启动
  private var serverSocket: ServerSocket? = null

  // 后台 accept 工作线程
  private var worker: Thread? = null

  // 起服：先停旧服，再绑定 0.0.0.0:port，后台线程逐连接派发到 handle
  private fun start(port: Int): Map<String, Any> {
    // Stopping first lets start be called again to move to another port; stop also emits "stopped"
    // if a server was running.
    stop()
    val socket: ServerSocket
    try {
      socket = ServerSocket()
      // reuseAddress is set before bind, so a quick restart on the same port is not refused while
      // old connections linger.
      socket.reuseAddress = true
      socket.bind(InetSocketAddress("0.0.0.0", port))
    } catch (e: Exception) {
      val msg = "BIND_FAILED: " + (e.message ?: e.javaClass.simpleName)
      println("[CaroUploadServer] 启动失败 $msg")
      sendEvent("onServerError", mapOf("message" to msg, "port" to port, "code" to 1))
      throw IllegalStateException(msg)
    }
    // Port 0 asks the system for any free port; localPort gives the real one, so start(0) still
    // reports a usable URL.
    boundPort = socket.localPort
    serverSocket = socket
    val thread = Thread({
      while (true) {
        // accept 失败（含 socket 被关闭）即结束工作线程
        val conn = try {
          // When stop closes the socket, accept throws and the loop ends; this is how the worker
          // thread exits.
          socket.accept()
        } catch (e: Exception) {
          break
        }
        // Each connection gets its own daemon thread and nothing limits how many run at once.
        val connThread = Thread { handle(conn) }
        connThread.isDaemon = true
        connThread.start()
      }
    }, "caro-upload-server")
    thread.isDaemon = true
    thread.start()
    worker = thread
    val ip = lanAddress() ?: "127.0.0.1"
    val url = "http://$ip:$boundPort"
    sendEvent("onServerState", mapOf("state" to "running", "url" to url))
    return mapOf("url" to url, "ip" to ip, "port" to boundPort)
  }

  // 本机回环探测端口是否可连，返回耗时（毫秒）与错误信息
  private fun probe(port: Int): Map<String, Any> {
    // A port of 0 or less means nothing is listening, so no connection is attempted.
    if (port <= 0) return mapOf("ok" to false, "ms" to 0, "error" to "没有监听端口")
    val startedAt = System.currentTimeMillis()
    return try {
      // Connect times out after 800 ms; ms is measured for both success and failure, so a timeout
      // reports about 800.
      Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 800) }
      mapOf("ok" to true, "ms" to System.currentTimeMillis() - startedAt, "error" to "")
    } catch (e: Exception) {
      mapOf(
        "ok" to false,
        "ms" to System.currentTimeMillis() - startedAt,
        "error" to (e.message ?: e.javaClass.simpleName)
      )
    }
  }

  // 停服：关闭 socket、中断工作线程；曾在运行时才发出 stopped 事件
  private fun stop() {
    try {
      serverSocket?.close()
    } catch (e: Exception) {
    }
    serverSocket = null
    // Interrupting does not unblock accept; closing the socket above is what ends the worker.
    worker?.interrupt()
    worker = null
    // boundPort doubles as the "was running" marker, so repeated stop calls send only one stopped
    // event.
    if (boundPort > 0) {
      sendEvent("onServerState", mapOf("state" to "stopped", "url" to ""))
      boundPort = 0
    }
  }

  private fun handle(client: Socket) {
    try {
      client.use { sock ->
        sock.soTimeout = 120_000
        // 解析：请求行、头（取 Content-Length / User-Agent），体按长度读
        val input = BufferedInputStream(sock.getInputStream())
        // An empty connection or immediate EOF ends the request silently with no response.
        val requestLine = readHttpLine(input) ?: return
        // The request line is split on single spaces; with "GET /photos/a?w=640 HTTP/1.1" the
        // target is "/photos/a?w=640", the path "/photos/a" and the query {w=640}.
        val parts = requestLine.split(" ")
        val method = parts.getOrNull(0) ?: ""
        val target = parts.getOrNull(1) ?: "/"
        val reqPath = target.substringBefore('?')
        val reqQuery = parseQuery(target)
        var contentLength = -1
        var userAgent = ""
        while (true) {
          // Headers end at the first blank line or at EOF; only Content-Length and User-Agent are
          // kept, and names are matched case-insensitively.
          val line = readHttpLine(input) ?: break
          if (line.isEmpty()) break
          val idx = line.indexOf(':')
          if (idx > 0) {
            val key = line.substring(0, idx).trim().lowercase()
            val value = line.substring(idx + 1).trim()
            // A non-numeric length becomes -1, readBody then returns no bytes, and an upload fails
            // JSON parsing with 400 "invalid json".
            if (key == "content-length") contentLength = value.toIntOrNull() ?: -1
            if (key == "user-agent") userAgent = value
          }
        }

        val clientIp = sock.inetAddress?.hostAddress ?: ""
        // Counting happens before routing, so 404s and failed requests are also counted in
        // diagnostics.
        recordRequest(clientIp, method, reqPath)

        // Branches are tried in order and the first match wins; anything unmatched, including
        // other methods, gets 404.
        when {
          method == "GET" && (reqPath == "/" || reqPath == "/index.html") ->
            writeAsset(sock, "caro-h5.html", "text/html; charset=utf-8")
          method == "GET" && reqPath == "/exifr.js" ->
            writeAsset(sock, "exifr.js", "application/javascript; charset=utf-8")
          method == "GET" && reqPath == "/ping" ->
            respond(sock, 200, "text/plain; charset=utf-8", "ok".toByteArray())
          method == "POST" && reqPath == "/upload" ->
            handleUpload(sock, readBody(input, contentLength), deviceFromUa(userAgent))
          method == "GET" && (reqPath == "/f" || reqPath == "/f/") ->
            respond(sock, 200, "text/html; charset=utf-8", FRAME_HTML.toByteArray(Charsets.UTF_8))

          // ===== 相框数据面 =====
          (method == "GET") && (reqPath == "/frame" || reqPath == "/frame/" || reqPath == "/frame/index.html") ->
            // 相框页（/f 为短别名）
            respond(sock, 200, "text/html; charset=utf-8", FRAME_HTML.toByteArray(Charsets.UTF_8))
          (method == "GET") && (reqPath == "/photos.json") ->
            respond(sock, 200, "application/json; charset=utf-8", frameManifestJson())
          (method == "GET") && (reqPath == "/weather.json" || reqPath == "/wx.json") -> {
            // 天气 JSON：/weather.json 与 /wx.json 同义
            respond(sock, 200, "application/json; charset=utf-8", weatherPayload())
          }
          (method == "GET") && (reqPath.startsWith("/wx/") && reqPath.endsWith(".png")) -> {
            // For /wx/Day_Sunny.png the name passed on is "Day_Sunny", which writeWeatherIcon
            // trims and lowercases to day_sunny.
            writeWeatherIcon(sock, reqPath.removePrefix("/wx/").removeSuffix(".png"))
          }
          (method == "GET") && (reqPath == "/api/frame/diag") ->
            respond(sock, 200, "application/json; charset=utf-8", frameDiagJson())
          (method == "GET") && (reqPath == "/api/frame/settings") ->
            respond(sock, 200, "application/json; charset=utf-8", frameSettingsJson())   // 相框设置
          (method == "GET") && (reqPath.startsWith("/photos/")) -> {
            handleFramePhoto(sock, reqPath, reqQuery)
          }
          else ->
            respond(sock, 404, "text/plain; charset=utf-8", "not found".toByteArray())
        }
        // Reached only when the handler returned normally; a thrown error skips this log.
        println("[CaroUploadServer] $method $reqPath ⇒ 已处理")
      }
    } catch (e: Exception) {
      // client.use has already closed the socket, so a failure mid-response leaves the client with
      // a truncated or empty reply.
      println("[CaroUploadServer] 请求处理失败：" + e.message)
    }
  }

  /**
   * 读 HTTP 头的一行（到 \n 为止，忽略 \r）。字节级读取，避免 BufferedReader 预读吞掉请求体。
   */
  private fun readHttpLine(input: InputStream): String? {
    val sb = StringBuilder()
    while (true) {
      val b = input.read()
      // At EOF a partial line is still returned; only EOF with nothing read yields null, which
      // callers treat as end of input.
      if (b == -1) return if (sb.isEmpty()) null else sb.toString()
      when (b) {
        '\n'.code -> break
        '\r'.code -> continue   // 忽略 \r（\r\n 只认 \n 结行）
        else -> sb.append(b.toChar())
      }
      // After 8193 characters the line is cut, and the rest of that line is read as the next
      // header line.
      if (sb.length > 8192) break  // 单行长度上限，防病态输入
    }
    return sb.toString()
  }

  // 请求体上限：40 MiB 的照片经 base64 约 53.4 MiB，再留 JSON 字段的余量
  private val maxBodyBytes = 56 * 1024 * 1024

  // 按 Content-Length 读至多 n 字节；提前结束则返回已读部分
  private fun readBody(input: InputStream, length: Int): ByteArray {
    if (length <= 0) return ByteArray(0)
    // An oversized Content-Length throws; handle catches it and closes the connection without
    // sending a status.
    if (length > maxBodyBytes) throw IllegalStateException("请求体过大: $length")
    val buf = ByteArray(length)
    var off = 0
    while (off < length) {
      val n = input.read(buf, off, length - off)
      // A read of 0 or less ends early; if Content-Length says 100 but 60 bytes arrive, a 60-byte
      // copy is returned.
      if (n <= 0) break
      off += n
    }
    return if (off == length) buf else buf.copyOf(off)
  }


  private fun handleUpload(client: Socket, body: ByteArray, device: String) {
    val json = try {
      JSONObject(String(body, Charsets.UTF_8))
    } catch (e: Exception) {
      respond(client, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"invalid json\"}".toByteArray(Charsets.UTF_8))
      return
    }
    val name = json.optString("name", "photo.jpg")
    val mime = json.optString("mime", "image/jpeg")
    // isNull is checked first so a JSON null yields "" or NaN rather than passing through
    // optString or optDouble.
    val takenAt = if (json.isNull("takenAt")) "" else json.optString("takenAt", "")
    val lat = if (json.isNull("lat")) Double.NaN else json.optDouble("lat", Double.NaN)
    val lng = if (json.isNull("lng")) Double.NaN else json.optDouble("lng", Double.NaN)
    val datab64 = json.optString("data", "")

    if (datab64.isEmpty()) {
      respond(client, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"empty data\"}".toByteArray(Charsets.UTF_8))
      return
    }
    val bytes = try {
      // Base64.decode throws on malformed input; that failure is reported to JS and answered with
      // 400.
      Base64.decode(datab64, Base64.DEFAULT)
    } catch (e: Exception) {
      sendEvent("onUploadFailed", mapOf("reason" to "decode", "name" to name, "device" to device))
      respond(client, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"bad base64\"}".toByteArray(Charsets.UTF_8))
      return
    }

    // The extension comes from substring matches on the client's mime: "image/heic" gives heic,
    // and an unlisted type such as "image/bmp" is saved under jpg with its bytes untouched.
    val ext = when {
      mime.contains("png") -> "png"
      mime.contains("webp") -> "webp"
      mime.contains("gif") -> "gif"
      mime.contains("heic") || mime.contains("heif") -> "heic"
      else -> "jpg"
    }
    val ctx = appContext.reactContext ?: run {
      respond(client, 500, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"no context\"}".toByteArray(Charsets.UTF_8))
      return
    }

    // 免费版额度校验：Pro → 不限；免费 → 最多 50 张。
    //   命中上限直接 403，并通过 onUploadFailed 事件把原因推给 RN 层展示。
    val pro = try { CaroLicense.readInfo(ctx)?.tier == "pro" } catch (e: Exception) { false }
    // The quota check uses the count before this upload, and the count is bumped only after a
    // successful write; with used=49 the upload is accepted, the event reports quotaUsed 50, and
    // the next upload gets 403.
    val used = scanUploadUsed(ctx)
    if (!pro && used >= 50) {
      val msg = "免费版最多接收 50 张（已用 ${used} 张）。升级 Pro 可不限张数（受设备存储限制）。"
      sendEvent("onUploadFailed", mapOf("reason" to "quota", "name" to name, "device" to device, "message" to msg))
      respond(client, 403, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"quota\",\"message\":\"$msg\"}".toByteArray(Charsets.UTF_8))
      println("[CaroQuota] 拒绝上传：$msg")
      return
    }

    val dir = File(ctx.filesDir, "caro-p2p").apply { mkdirs() }
    // Drops an extension of 1 to 5 letters or digits, replaces anything outside A-Z, a-z, 0-9,
    // dot, underscore and hyphen with "_", and keeps 40 characters: "IMG 001.HEIC" becomes
    // "IMG_001".
    val safeName = name
      .replace(Regex("\\.[A-Za-z0-9]{1,5}$"), "")
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
      .take(40)
    val stamp = System.currentTimeMillis()
    // The millisecond prefix keeps repeated names apart, giving files such as "<ms>_IMG_001.heic".
    val outFile = File(dir, "${stamp}_${safeName}.${ext}")

    try {
      outFile.writeBytes(bytes)
    } catch (e: Exception) {
      sendEvent("onUploadFailed", mapOf("reason" to "write", "name" to name, "device" to device, "message" to (e.message ?: "")))
      respond(client, 500, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"write failed\"}".toByteArray(Charsets.UTF_8))
      return
    }

    // 同时存一份到系统相册
    saveToPublicPictures(ctx, bytes, ext)

    println("[CaroUploadServer] 收到照片 ${outFile.name}（${bytes.size} 字节） takenAt=$takenAt lat=$lat lng=$lng")

    sendEvent("onUpload", mapOf(
      "fileName" to outFile.name,
      "path" to outFile.absolutePath,
      "bytes" to bytes.size,
      "takenAt" to takenAt,
      "lat" to lat,
      "lng" to lng,
      "origName" to name,
      "mime" to mime,
      "device" to device,
      // 额度：告诉 RN 层已用 / 上限
      "quotaUsed" to (used + 1),
      "quotaLimit" to 50,
      "pro" to pro
    ))

    // Bumped after the onUpload event, so the stored count lags the reported quotaUsed only for
    // this brief window.
    bumpScanUploadUsed(ctx)

    respond(client, 200, "application/json; charset=utf-8", "{\"ok\":true,\"fileName\":\"${outFile.name}\",\"bytes\":${bytes.size}}".toByteArray(Charsets.UTF_8))
  }

  // Order matters: Huawei and Xiaomi agents also contain "android", so they are tested earlier;
  // "mi " needs the trailing space, and any other non-blank agent gives a generic label.
  private fun deviceFromUa(ua: String): String {
    val s = ua.lowercase()
    return when {
      s.contains("iphone") -> "iPhone"
      s.contains("ipad") -> "iPad"
      s.contains("harmonyos") || s.contains("harmony") || s.contains("huawei") || s.contains("honor") -> "华为"
      s.contains("xiaomi") || s.contains("mi ") -> "小米"
      s.contains("oppo") -> "OPPO"
      s.contains("vivo") -> "vivo"
      s.contains("android") -> "Android 手机"
      s.isNotBlank() -> "手机"
      else -> ""
    }
  }

  // Returns every regular file in the upload folder, newest first by modification time; a missing
  // folder gives an empty list.
  private fun listReceived(): List<Map<String, Any>> {
    val ctx = appContext.reactContext ?: return emptyList()
    val dir = File(ctx.filesDir, "caro-p2p")
    if (!dir.exists()) return emptyList()
    return dir.listFiles()
      ?.filter { it.isFile }
      ?.sortedByDescending { it.lastModified() }
      ?.map { f ->
        mapOf(
          "fileName" to f.name,
          "path" to f.absolutePath,
          "bytes" to f.length(),
          "modified" to f.lastModified()
        )
      } ?: emptyList()
  }

  // The system reports "<unknown ssid>" when the SSID may not be read, and that becomes "";
  // otherwise the surrounding quotes are stripped.
  private fun wifiSsid(ctx: Context?): String {
    if (ctx == null) return ""
    return try {
      val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      val info = wm?.connectionInfo ?: return ""
      val raw = info.ssid ?: return ""
      // A SecurityException is logged apart from other errors because it points at missing
      // location permission.
      if (raw == "<unknown ssid>") "" else raw.trim('"').trim()
    } catch (se: SecurityException) {
      println("[CaroUploadServer] 读 SSID 被拒（缺定位权限/定位未开）：${se.message}")
      ""
    } catch (e: Exception) { "" }
  }

  // 取局域网 IPv4。遍历所有网卡打分，分数越小越优先：
  //   wlan/eth 物理网卡 > 热点 ap/swlan > 其他网卡 > 虚拟/代理(tun/ppp/rmnet)；跳过 169.254。
  //   没有候选时返回 null。
  internal fun lanAddress(): String? {
    val candidates = mutableListOf<Pair<String, Int>>()
    try {
      val interfaces = NetworkInterface.getNetworkInterfaces()
      while (interfaces.hasMoreElements()) {
        val iface = interfaces.nextElement()
        // Interfaces that are down and loopback interfaces are skipped, so only live external
        // addresses are candidates.
        if (!iface.isUp || iface.isLoopback) continue
        val name = iface.name.lowercase()
        // 网卡基础分：0=wlan/eth 物理网卡；1=AP/热点；50=其他；90=虚拟/代理（tun/ppp/rmnet）
        val ifaceScore = when {
          name.startsWith("wlan") || name.startsWith("eth") -> 0
          name.startsWith("ap") || name.startsWith("swlan") -> 1
          name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("rmnet") -> 90
          else -> 50
        }
        val addrs = iface.inetAddresses
        while (addrs.hasMoreElements()) {
          val a = addrs.nextElement()
          if (a is Inet4Address && !a.isLoopbackAddress) {
            val ip = a.hostAddress ?: continue
            if (ip.startsWith("169.254.")) continue
            // 地址分：192.168.* > 10.* > 其他 > 172.*。先按网卡分大类，再按网段排同类。
            val addrScore = when {
              ip.startsWith("192.168.") -> 0
              ip.startsWith("10.") -> 1
              ip.startsWith("172.") -> 30
              else -> 20
            }
            candidates.add(ip to ifaceScore * 100 + addrScore)
          }
        }
      }
    } catch (e: Exception) {
      println("[CaroUploadServer] 取局域网 IP 失败：${e.message}")
    }
    return candidates.minByOrNull { it.second }?.first
  }

  private fun writeWeatherIcon(client: Socket, rawName: String) {
    val name = rawName.trim().lowercase()
    if (name.isEmpty() || !WEATHER_ICON_NAMES.contains(name)) {
      respond(client, 404, "text/plain; charset=utf-8", "not found".toByteArray(Charsets.UTF_8))
      return
    }
    val ctx = appContext.reactContext ?: run {
      respond(client, 500, "text/plain; charset=utf-8", "no context".toByteArray(Charsets.UTF_8))
      return
    }
    try {
      val bytes = ctx.assets.open("weather/$name.png").use { it.readBytes() }
      // Icons are bundled and fixed, so they are sent with a one-day public cache instead of the
      // default no-store.
      respond(client, 200, "image/png", bytes, cacheControl = "public, max-age=86400")
    } catch (e: Exception) {
      println("[CaroUploadServer] 天气图标读取失败：$name（${e.message}）")
      respond(client, 404, "text/plain; charset=utf-8", "not found".toByteArray(Charsets.UTF_8))
    }
  }

  // The list is always replaced whole and never changed in place, so a reader holding the
  // reference iterates a stable snapshot.
  @Volatile
  private var frameEntries: List<FrameEntry> = emptyList()

  // Guards the reads and swaps of frameEntries and the one-time disk load.
  private val frameLock = Any()

  private fun saveToPublicPictures(ctx: Context, bytes: ByteArray, ext: String): String {
    // The name is local time to the second plus the millisecond remainder padded to three digits,
    // which keeps two saves within one second apart.
    val stamp =
      java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
        .format(java.util.Date()) +
        "-" + (System.currentTimeMillis() % 1000).toString().padStart(3, '0')
    val fileName = "$stamp.$ext"
    try {
      // Below API 29 the file is written straight into the public Pictures folder, and the
      // absolute path is returned.
      if (android.os.Build.VERSION.SDK_INT < 29) {
        // Android 9 及以下：直接写外部公共目录（需 WRITE_EXTERNAL_STORAGE）
        val dir = File(
          android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_PICTURES,
          ),
          "Caro/扫码",
        )
        if (!dir.exists()) dir.mkdirs()
        val f = File(dir, fileName)
        f.writeBytes(bytes)
        println("[CaroUploadServer] 已写入公共目录 ${f.absolutePath}")
        return f.absolutePath
      }
      // Android 10+：MediaStore 公共目录，无需存储权限，卸载后仍保留
      val values = android.content.ContentValues().apply {
        put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
        // Only png is labelled image/png; every other extension, including webp, gif and heic, is
        // recorded as image/jpeg.
        put(android.provider.MediaStore.Images.Media.MIME_TYPE, if (ext == "png") "image/png" else "image/jpeg")
        put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Caro/扫码")
        // IS_PENDING 1 keeps the row hidden while the bytes are written, and the update below sets
        // it to 0 to publish it.
        put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
      }
      val resolver = ctx.contentResolver
      // Returns "" when the insert or the stream fails; callers only log it.
      val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return ""
      resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return ""
      values.clear()
      values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
      println("[CaroUploadServer] 已写入公共目录 Pictures/Caro/扫码/$fileName")
      return uri.toString()
    } catch (e: Exception) {
      println("[CaroUploadServer] 写入公共目录失败：${e.message}")
      return ""
    }
  }

  // ---------------------------------------------------------------- helpers

  private fun writeAsset(client: Socket, assetName: String, contentType: String) {
    val ctx = appContext.reactContext
    if (ctx == null) {
      respond(client, 500, "text/plain", "no context".toByteArray())
      return
    }
    val runtimeFile = File(ctx.filesDir, assetName)
    // A non-empty runtime copy in filesDir overrides the bundled asset for every name except
    // caro-h5.html, which is always served from the bundle.
    val hasRuntimeFile =
      runtimeFile.isFile &&
      runtimeFile.length() > 0 &&
      assetName != "caro-h5.html"
    if (assetName == "caro-h5.html" && runtimeFile.isFile && !hasRuntimeFile) {
      println("[CaroQuota] 忽略运行时 caro-h5.html（${runtimeFile.length()} 字节），使用打包 asset")
    }
    val bytes = if (hasRuntimeFile) {
      runtimeFile.readBytes()
    } else {
      ctx.assets.open(assetName).use { it.readBytes() }
    }
    if (assetName == "caro-h5.html") {
      val quota = quotaBannerText(ctx)
      val page = String(bytes, Charsets.UTF_8)
      // A %QUOTA% placeholder is replaced everywhere it appears; otherwise a banner div goes after
      // the first literal "<body>", and a page with neither is served unchanged.
      val patched = if (page.contains("%QUOTA%")) {
        page.replace("%QUOTA%", quota)
      } else {
        page.replaceFirst(
          "<body>",
          "<body>\n<div style=\"margin:12px 16px;padding:8px 12px;border-radius:10px;" +
            "background:rgba(212,175,55,0.12);border:1px solid rgba(212,175,55,0.35);" +
            "color:#D4AF37;font-size:13px;text-align:center\">$quota</div>",
        )
      }
      val out = patched.toByteArray(Charsets.UTF_8)
      println("[CaroQuota] / 返回页面 ${out.size} 字节，banner=$quota")
      respond(client, 200, contentType, out)
      return
    }
    respond(client, 200, contentType, bytes)
  }

  // Builds the quota line for the upload page: Pro shows storage-limited text, and free shows 50
  // minus used, floored at 0, so used=12 gives 38 left.
  private fun quotaBannerText(ctx: Context): String {
    return try {
      val info = CaroLicense.readInfo(ctx)
      if (info != null && info.tier == "pro") {
        "Pro · 按设备空间"
      } else {
        val used = scanUploadUsed(ctx)
        val left = (50 - used).coerceAtLeast(0)
        if (left <= 0) {
          "已达免费额度（50 张）· 在 App 里升级 Pro 可不限张数（受设备存储限制）"
        } else {
          "免费版剩余 $left 张"
        }
      }
    } catch (_: Exception) {
      "免费版剩余 50 张"
    }
  }

  // Reads the same prefs file and key that bumpScanUploadUsed writes; a read failure counts as 0
  // used.
  private fun scanUploadUsed(ctx: Context): Int =
    try {
      ctx.getSharedPreferences("caro-frame-prefs", Context.MODE_PRIVATE)
        .getInt("scan_upload_used", 0)
    } catch (_: Exception) {
      0
    }

  // Read-increment-write on the shared count; apply() writes the value in the background.
  private fun bumpScanUploadUsed(ctx: Context) {
    try {
      val prefs = ctx.getSharedPreferences("caro-frame-prefs", Context.MODE_PRIVATE)
      val n = prefs.getInt("scan_upload_used", 0) + 1
      prefs.edit().putInt("scan_upload_used", n).apply()
    } catch (e: Exception) {
      println("[CaroQuota] 计数失败：${e.message}")
    }
  }

  // Every response carries Content-Length, an open CORS header and Connection: close, and defaults
  // to no-store caching.
  private fun respond(
    client: Socket,
    status: Int,
    contentType: String,
    body: ByteArray,
    cacheControl: String = "no-store",
  ) {
    val statusText = when (status) {
      200 -> "OK"
      400 -> "Bad Request"
      404 -> "Not Found"
      500 -> "Internal Server Error"
      else -> "OK"
    }
    val sb = StringBuilder()
    sb.append("HTTP/1.1 $status $statusText\r\n")
    sb.append("Content-Type: $contentType\r\n")
    sb.append("Content-Length: ${body.size}\r\n")
    sb.append("Cache-Control: $cacheControl\r\n")
    sb.append("Access-Control-Allow-Origin: *\r\n")
    sb.append("Connection: close\r\n\r\n")
    val out = client.getOutputStream()
    out.write(sb.toString().toByteArray(Charsets.UTF_8))
    out.write(body)
    out.flush()
  }

  /** 大文件用流式：直接把缓存文件 copy 到 socket，避免整文件撑内存。 */
  private fun streamFile(client: Socket, file: File, contentType: String) {
    val size = file.length()
    val sb = StringBuilder()
    sb.append("HTTP/1.1 200 OK\r\n")
    sb.append("Content-Type: $contentType\r\n")
    sb.append("Content-Length: $size\r\n")
    sb.append("Cache-Control: public, max-age=3600\r\n")
    sb.append("Access-Control-Allow-Origin: *\r\n")
    sb.append("Connection: close\r\n\r\n")
    val out = client.getOutputStream()
    out.write(sb.toString().toByteArray(Charsets.UTF_8))
    // Copies in 64 KiB chunks, so memory use does not grow with thumbnail size.
    FileInputStream(file).use { it.copyTo(out, 64 * 1024) }
    out.flush()
  }

  // Parses "?w=640&x" into {w=640, x=""}; keys and values are URL-decoded (with "+" as a space),
  // an undecodable part is kept raw, and a repeated key keeps its last value.
  private fun parseQuery(target: String): Map<String, String> {
    val q = target.indexOf('?')
    if (q < 0 || q == target.length - 1) return emptyMap()
    val out = HashMap<String, String>()
    val s = target.substring(q + 1)
    for (pair in s.split('&')) {
      if (pair.isEmpty()) continue
      val eq = pair.indexOf('=')
      val k = if (eq < 0) pair else pair.substring(0, eq)
      val v = if (eq < 0) "" else pair.substring(eq + 1)
      val dk = try { URLDecoder.decode(k, "UTF-8") } catch (_: Exception) { k }
      val dv = try { URLDecoder.decode(v, "UTF-8") } catch (_: Exception) { v }
      out[dk] = dv
    }
    return out
  }

  // ----------------------------------------------- 相框图流：清单 / 原图 / 缩略图

  /** 处理 GET /photos/<id>：按 id 查清单取 uri → 读取 → 按宽缩放 → JPEG。 */
  private fun handleFramePhoto(client: Socket, target: String, query: Map<String, String>) {
    val ctx = appContext.reactContext
    if (ctx == null) {
      respond(client, 500, "text/plain; charset=utf-8", "no context".toByteArray())
      return
    }
    // The manifest may not be in memory yet after a restart, so it is loaded from disk before the
    // lookup.
    loadFrameManifestFromDiskIfNeeded()
    val rawId = target.removePrefix("/photos/")
    // Strips an extension of up to five characters, so "/photos/abc.jpg" and "/photos/abc" both
    // look up "abc".
    val noExt = rawId.substringAfterLast('.', "").let { ext ->
      if (ext.isNotEmpty() && ext.length <= 5) rawId.substringBeforeLast('.') else rawId
    }
    val decoded = try { URLDecoder.decode(noExt, "UTF-8") } catch (_: Exception) { noExt }
    // Sanitising removes every character outside the id alphabet, so an id made only of such
    // characters ends up empty and gets 404.
    val id = sanitizeFrameId(decoded)
    if (id.isEmpty()) {
      respond(client, 404, "text/plain; charset=utf-8", "bad photo id".toByteArray())
      return
    }
    // A duplicate id in the manifest resolves to its first entry.
    val entry = synchronized(frameLock) { frameEntries.find { it.id == id } }
    if (entry == null) {
      // id 不在当前清单里 —— 用白话说明，而不是神秘的 "unknown photo id"。
      respond(
        client,
        404,
        "text/plain; charset=utf-8",
        "unknown photo id: $id（清单里没有这张 —— 主机可能刚换过照片源）".toByteArray(),
      )
      return
    }

    // 兜底补记尺寸：清单里的尺寸为 0 时，按需探测一次真实宽高并补记回清单。
    val sizedEntry = if (entry.w <= 0 || entry.h <= 0) {
      val dims = probeImageSize(ctx, entry.uri, entry.localUri)
      if (dims != null) {
        val healed = entry.copy(w = dims.first, h = dims.second)
        synchronized(frameLock) {
          frameEntries = frameEntries.map { if (it.id == id) healed else it }
        }
        println("[CaroUploadServer] 补记尺寸 $id = ${dims.first}x${dims.second}")
        healed
      } else {
        entry
      }
    } else {
      entry
    }

    // A missing or non-numeric w gives FRAME_THUMB_DEFAULT_W, then it is clamped, so w=10000
    // serves 4096.
    val w = query["w"]?.trim()?.toIntOrNull() ?: FRAME_THUMB_DEFAULT_W
    val width = w.coerceIn(64, 4096)
    val cacheFile = thumbCacheFile(ctx, id, width)
    // The cache is used when non-empty and either the entry has no mtime (0 or less) or the file's
    // lastModified is at least the entry's mtime, so a newer source forces a rebuild.
    if (cacheFile.isFile && cacheFile.length() > 0 &&
      (sizedEntry.mtime <= 0 || cacheFile.lastModified() >= sizedEntry.mtime)
    ) {
      streamFile(client, cacheFile, "image/jpeg")
      return
    }
    // buildFrameThumb returns null on success or a status and message on failure, which is sent as
    // plain text.
    val built = buildFrameThumb(ctx, sizedEntry, width, cacheFile)
    if (built != null) {
      respond(client, built.first, "text/plain; charset=utf-8", built.second.toByteArray())
      return
    }
    if (cacheFile.isFile && cacheFile.length() > 0) {
      // The throttled sweep runs only after a new thumbnail has been written, so cache hits never
      // trigger cleanup.
      sweepThumbCache(false)
      streamFile(client, cacheFile, "image/jpeg")
      return
    }
    // Reached when the build reported success yet left no non-empty cache file.
    respond(client, 500, "text/plain; charset=utf-8", "缩略图生成为空".toByteArray())
  }


  // 清单是否已经载入内存（从盘上读过或刚被注入）
  @Volatile private var frameLoadedFromDisk = false
  // 上次清理缩略图缓存的时间；非强制清理至少隔 60s
  @Volatile private var lastThumbSweep = 0L
  // Millisecond time of the last setFrameManifest, 0 until one happens; it is reported in
  // settings, info and diagnostics.
  @Volatile private var manifestVersion = 0L

  private fun buildFrameThumb(ctx: Context, entry: FrameEntry, width: Int, target: File): Pair<Int, String>? {
    // nanoTime in the name keeps concurrent builds on separate temp files, and finally deletes the
    // file on every path.
    val tmp = File(ctx.cacheDir, "caro-frame-src-${System.nanoTime()}.bin")
    try {
      val stream = openFrameSource(ctx, entry)
        ?: return 404 to "取不到这张照片：${entry.uri.take(80)}"
      // The whole source is copied to disk first, so remote and content sources are decoded from a
      // plain file.
      stream.use { input -> FileOutputStream(tmp).use { input.copyTo(it, 128 * 1024) } }
      val srcLen = tmp.length()
      if (srcLen <= 0) return 500 to "源文件是空的：${entry.name.ifEmpty { entry.id }}"
      // The limit, FRAME_MAX_SRC_BYTES, is checked only after the full copy.
      if (srcLen > FRAME_MAX_SRC_BYTES) return 500 to "源文件超过 40MB，已跳过：${entry.name.ifEmpty { entry.id }}"
      // Thumbnails use quality 80 and the requested width as their upper bound.
      if (!transcodeToJpeg(tmp, target, width, 80)) {
        return 500 to "解码失败（可能是 HEIC 或损坏的图片）：${entry.name.ifEmpty { entry.id }}"
      }
      return null
    } catch (e: Exception) {
      println("[CaroUploadServer] 生成副屏缩略图失败（${entry.id}）：${e.message}")
      return 500 to "服务端处理失败：${e.message ?: e.javaClass.simpleName}"
    } finally {
      runCatching { tmp.delete() }
    }
  }

  // A localUri naming an existing file wins; otherwise the main uri is opened, even when localUri
  // is set.
  private fun openFrameSource(ctx: Context, entry: FrameEntry): InputStream? {
    // 本地 localUri 优先，是普通文件就直接读
    if (entry.localUri.isNotEmpty()) {
      val p = try {
        Uri.parse(entry.localUri).path ?: entry.localUri.removePrefix("file://")
      } catch (e: Exception) { entry.localUri.removePrefix("file://") }
      val f = File(p)
      if (f.isFile) {
        return try { f.inputStream() } catch (e: Exception) { null }
      }
    }
    val u = try { Uri.parse(entry.uri) } catch (e: Exception) { return null }
    val scheme = u.scheme?.lowercase() ?: ""
    return when (scheme) {
      "http", "https" -> openHttpStream(entry)
      else -> openFrameInputStream(ctx, u, scheme, entry.uri)
    }
  }

  private fun openHttpStream(entry: FrameEntry): InputStream? {
    return try {
      val conn = (java.net.URL(entry.uri).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 20_000
        instanceFollowRedirects = true
        requestMethod = "GET"
        // Headers come from the entry's headers map and are sent as given on every fetch.
        for ((k, v) in entry.headers) setRequestProperty(k, v)
      }
      val code = conn.responseCode
      // Any non-2xx status, including a redirect that was not followed, yields null, which the
      // caller turns into a 404 text reply.
      if (code !in 200..299) {
        println("[CaroUploadServer] 远程取图失败 HTTP $code：${entry.uri.take(80)}")
        runCatching { conn.disconnect() }
        null
      } else {
        BufferedInputStream(conn.inputStream)
      }
    } catch (e: Exception) {
      println("[CaroUploadServer] 远程取图抛错：${entry.uri.take(80)}（${e.message}）")
      null
    }
  }

  // ─── 副屏缩略图缓存 ──────────────────────────────────────────────────
  // 路径：cacheDir/frame-thumbs/<id>@<width>.jpg。
  // 上限 1500 张 / 1200MB，超出时由 sweepThumbCache 按修改时间从旧到新删。
  private fun thumbCacheFile(ctx: Context, id: String, width: Int): File {
    // The folder is created on every call; thumbnails are keyed by id and width, so each requested
    // width is cached separately.
    val dir = File(ctx.cacheDir, FRAME_THUMB_DIR).also { it.mkdirs() }
    return File(dir, "$id@$width.jpg")
  }

  private fun sweepThumbCache(force: Boolean) {
    val now = System.currentTimeMillis()
    // Unforced sweeps run at most once per minute; the timestamp is updated before the work, so a
    // sweep that finds no context still counts.
    if (!force && now - lastThumbSweep < 60_000L) return
    lastThumbSweep = now
    val ctx = appContext.reactContext ?: return
    val dir = File(ctx.cacheDir, FRAME_THUMB_DIR)
    val files = (dir.listFiles() ?: return).filter {
      // .tmp files are in-progress transcode outputs from transcodeToJpeg and are neither counted
      // nor deleted.
      it.isFile && !it.name.endsWith(".tmp")
    }.toMutableList()
    var totalBytes = files.sumOf { it.length() }
    if (files.size <= FRAME_THUMB_MAX_FILES && totalBytes <= FRAME_THUMB_MAX_BYTES) return
    var deleted = 0
    // Deletes the oldest files first and stops once both caps hold; with 1600 files under the byte
    // cap, about the 100 oldest go.
    for (f in files.sortedBy { it.lastModified() }) {
      if (files.size <= FRAME_THUMB_MAX_FILES && totalBytes <= FRAME_THUMB_MAX_BYTES) break
      val sz = f.length()
      if (f.delete()) {
        deleted++
        totalBytes -= sz
        files.remove(f)
      }
    }
    println("[CaroUploadServer] 缩略图缓存清理：删 " + deleted + " 个，剩 " + files.size + " 个 / " + totalBytes / (1024 * 1024) + "MB")
  }

  // ─── 副屏（取照片模式）：frameManifest ──────────────────────────────
  // 免费版最多同步 30 张，Pro 最多 500 张。manifestVersion / frameEntries 用
  // @Volatile + synchronized 保护，setFrameManifest 与 frameManifestJson 可并发调用。

  /** 免费版能同步的副屏照片上限 */
  private val FREE_FRAME_LIMIT = 30
  /** Pro 版能同步的副屏照片上限 */
  private val PRO_FRAME_LIMIT = 500

  @Throws(JSONException::class)
  private fun frameManifestJson(): ByteArray {
    loadFrameManifestFromDiskIfNeeded()   // 清单还没载入内存时先从盘上读
    val entries = synchronized(frameLock) { frameEntries }
    val photos = JSONArray()
    val dims = JSONArray()
    for (e in entries) {
      // Each photo URL requests the default width of 1280, so screens share one cached size per
      // photo.
      photos.put("/photos/${e.id}?w=$FRAME_THUMB_DEFAULT_W")
      dims.put(JSONArray().put(e.w).put(e.h)) // 宽高，未知时为 0
    }
    val obj = JSONObject().put("photos", photos).put("dims", dims).put("count", entries.size)
    // An empty manifest still answers 200, with an error text beside the empty arrays.
    if (entries.isEmpty()) obj.put("error", "主机没有照片或还没选来源")
    return obj.toString().toByteArray(Charsets.UTF_8)
  }

  private fun setFrameManifest(json: String): Map<String, Any> {
    val parsed = parseFrameManifest(json)
    // Pro 判定走 CaroLicense
    val ctx = appContext.reactContext
    val info = ctx?.let { CaroLicense.readInfo(it) }
    val isPro = info?.isPro == true
    // With 700 parsed entries, both tiers first cap at 500; free then keeps 30 and marks the list
    // as truncated, while Pro keeps all 500.
    val limit = if (isPro) PRO_FRAME_LIMIT else FREE_FRAME_LIMIT
    val capped = parsed.take(PRO_FRAME_LIMIT)  // 不论档位最多 500 条
    val truncatedByFree = !isPro && capped.size > limit
    val applied = if (capped.size > limit) capped.take(limit) else capped.toList()
    synchronized(frameLock) {
      // Setting the flag stops a later lazy load from replacing this injected list with the older
      // file on disk.
      frameEntries = applied
      frameLoadedFromDisk = true
    }
    // The list is persisted before the forced sweep, and the sweep only trims to the size caps;
    // thumbnails of dropped ids stay until they age out.
    persistFrameManifest(applied)
    cleanupLegacySnapshotPhotos()
    sweepThumbCache(force = true)   // 清单变了，强制 sweep 一次
    // Set after the new list is live, so a client that sees the new version also sees the new
    // entries.
    manifestVersion = System.currentTimeMillis()
    val withDims = applied.count { it.w > 0 && it.h > 0 }
    // free: 是否免费版；limit: 当前档位上限（30/500）
    if (truncatedByFree) {
      println("[CaroUploadServer] 免费版清单截断：${capped.size} → ${applied.size} 张（${info?.reason ?: "未激活"}；Pro 可同步 1000 张）")
    }
    println("[CaroUploadServer] 副屏清单已更新：${applied.size} 条（带尺寸 $withDims 条，v=$manifestVersion，tier=${info?.tier ?: "free"}）")
    return mapOf(
      "count" to applied.size,
      "error" to "",
      "manifestVersion" to manifestVersion,
      "free" to !isPro,                   // 免费版 → true
      "limit" to limit                    // 当前档位上限
    )
  }

  private fun parseFrameManifest(json: String): List<FrameEntry> {
    val out = ArrayList<FrameEntry>()
    try {
      val arr = JSONArray(json)
      // Malformed JSON throws in the JSONArray constructor and gives an empty list; items that are
      // not objects are skipped.
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = sanitizeFrameId(o.optString("id", ""))
        val uri = o.optString("uri", "").trim()
        // Entries without a sanitised id or a uri are dropped silently.
        if (id.isEmpty() || uri.isEmpty()) continue
        val headers = HashMap<String, String>()
        o.optJSONObject("headers")?.let { h ->
          val it = h.keys()
          while (it.hasNext()) {
            val k = it.next()
            val v = h.optString(k, "")
            if (k.isNotEmpty() && v.isNotEmpty()) headers[k] = v
          }
        }
        val rawW = o.optInt("w", 0); val rawH = o.optInt("h", 0)
        // Sizes are kept only as a pair: w=800 with h=0 is stored as 0 by 0, which later triggers
        // probing.
        val (fw, fh) = if (rawW > 0 && rawH > 0) rawW to rawH else 0 to 0
        out.add(FrameEntry(
          id = id,
          uri = uri,
          name = o.optString("name", ""),
          mtime = o.optLong("mtime", 0L),
          w = fw,
          h = fh,
          localUri = o.optString("localUri", "").trim(),
          headers = headers,
        ))
      }
    } catch (e: Exception) {
      println("[CaroUploadServer] 副屏清单解析失败：${e.message}")
    }
    return out
  }

  /** 探测源图分辨率（仅解码边界）；失败返 null。[localUri] 非空且指向本地文件时优先读它。 */
  private fun probeImageSize(ctx: Context, uriText: String, localUri: String): Pair<Int, Int>? {
    // 优先解码本地缓存文件路径
    val localPath = localUri.takeIf { it.isNotEmpty() }?.let { lu ->
      (try { Uri.parse(lu).path } catch (_: Exception) { null }) ?: lu.removePrefix("file://")
    }
    val stream: InputStream? = try {
      val f = localPath?.let { File(it) }
      when {
        f != null && f.isFile -> FileInputStream(f)
        uriText.startsWith("content://") -> ctx.contentResolver.openInputStream(Uri.parse(uriText))
        uriText.startsWith("file://") -> FileInputStream(File(uriText.removePrefix("file://")))
        else -> null
      }
    } catch (_: Exception) { null }
    if (stream == null) return null
    return try {
      // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so probing a
      // large photo stays cheap.
      val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      stream.use { BitmapFactory.decodeStream(it, null, opts) }
      if (opts.outWidth > 0 && opts.outHeight > 0) Pair(opts.outWidth, opts.outHeight) else null
    } catch (_: Exception) { null }
  }

  /** 副屏清单落盘。 */
  private fun persistFrameManifest(entries: List<FrameEntry>) {
    // Without a context nothing is written and the list lives only in memory until the next
    // manifest.
    val ctx = appContext.reactContext ?: return
    try {
      val dir = frameDir(ctx)
      val arr = JSONArray()
      for (e in entries) {
        arr.put(JSONObject()
          .put("id", e.id).put("uri", e.uri).put("name", e.name)
          .put("mtime", e.mtime).put("w", e.w).put("h", e.h)
          .put("localUri", e.localUri))
      }
      // Written as one JSON array; headers are not among the fields written.
      File(dir, FRAME_MANIFEST_FILE).writeText(arr.toString(), Charsets.UTF_8)
    } catch (e: Exception) { println("[CaroUploadServer] 副屏清单落盘失败：${e.message}") }
  }

  /** 从磁盘恢复清单，只做一次。 */
  private fun loadFrameManifestFromDiskIfNeeded() {
    synchronized(frameLock) {
      if (frameLoadedFromDisk) return
      // The flag is set before reading, so a missing file, no context or a failed parse is not
      // retried later.
      frameLoadedFromDisk = true
      val ctx = appContext.reactContext ?: return
      val f = File(File(ctx.filesDir, FRAME_DIR), FRAME_MANIFEST_FILE)
      if (!f.isFile) return
      try {
        frameEntries = parseFrameManifest(f.readText(Charsets.UTF_8))
        println("[CaroUploadServer] 从磁盘恢复副屏清单 ${frameEntries.size} 条")
      } catch (e: Exception) {
        println("[CaroUploadServer] 恢复副屏清单失败：${e.message}")
      }
    }
  }

  /**
   * 清掉 caro-frame/ 下旧版快照残留的图片文件（保留 manifest.json），回收存储。
   * 幂等：清过一次后文件都没了。
   */
  private fun cleanupLegacySnapshotPhotos() {
    val ctx = appContext.reactContext ?: return
    val root = File(ctx.filesDir, FRAME_DIR)
    var removed = 0; var bytes = 0L
    (root.listFiles() ?: emptyArray()).forEach { f ->
      if (f.isFile && f.name != FRAME_MANIFEST_FILE && f.extension.lowercase() in FRAME_EXTS) {
        bytes += f.length(); if (f.delete()) removed++
      }
    }
    if (removed > 0) println("[CaroUploadServer] 已清理旧版副屏快照 $removed 张（${bytes / 1048576}MB）")
  }

  /** 防路径穿越——仅允许字母数字下划线横线，最长 64 字符。 */
  private fun sanitizeFrameId(raw: String): String =
    raw.trim().replace(Regex("[^A-Za-z0-9_-]"), "").take(64)

  // 请求统计（诊断用），statsLock 保护
  private val statsLock = Any()
  private var requestCount = 0
  private var photoRequestCount = 0
  private var lastClientIp: String? = null
  private var lastRequestAt = 0L
  private var lastPhotoRequestAt = 0L
  // Last-seen time per client IP, pruned by recordRequest and recentClients.
  private val ipLastSeen = HashMap<String, Long>()

  private fun recordRequest(ip: String, method: String, path: String) {
    val now = System.currentTimeMillis()
    synchronized(statsLock) {
      // requestCount counts every request; photoRequestCount counts only /photos/ paths.
      requestCount++
      if (path.startsWith("/photos/")) { photoRequestCount++; lastPhotoRequestAt = now }
      if (ip.isNotEmpty()) {
        lastClientIp = ip; lastRequestAt = now
        ipLastSeen[ip] = now
        // Pruning runs only once more than 32 IPs are tracked, dropping those idle over
        // CLIENT_TTL_MS (10 minutes), so the map can still exceed 32 if all are recent.
        if (ipLastSeen.size > 32) ipLastSeen.entries.removeAll { now - it.value > CLIENT_TTL_MS }
      }
    }
  }

  private fun recentClients(now: Long): List<String> {
    val list: List<Pair<String, Long>>
    synchronized(statsLock) {
      // Pruning here runs on every call, unlike recordRequest, so diagnostics never list an IP
      // idle past the TTL.
      ipLastSeen.entries.removeAll { now - it.value > CLIENT_TTL_MS }
      list = ipLastSeen.map { it.key to it.value }
    }
    // At most DIAG_MAX_CLIENTS IPs are returned, most recently seen first.
    return list.sortedByDescending { it.second }.take(DIAG_MAX_CLIENTS).map { it.first }
  }

  // Sums only top-level files, including any .tmp leftovers; a listing error counts as 0.
  private fun thumbCacheBytes(ctx: Context): Long = try {
    File(ctx.cacheDir, FRAME_THUMB_DIR).listFiles()?.filter { f -> f.isFile }?.sumOf { f -> f.length() } ?: 0L
  } catch (_: Exception) { 0L }

  /** 副屏诊断快照。 */
  private fun frameDiagMap(): Map<String, Any?> {
    val ctx = appContext.reactContext
    val now = System.currentTimeMillis()
    val clients = recentClients(now)
    var reqs: Int; var photos: Int; var ip: String?; var at: Long; var pAt: Long
    // All five stats are copied under one lock, so they form a consistent snapshot.
    synchronized(statsLock) { reqs = requestCount; photos = photoRequestCount; ip = lastClientIp; at = lastRequestAt; pAt = lastPhotoRequestAt }
    return mapOf(
      "enabled" to CaroFrameService.running,
      "url" to if (boundPort > 0) "http://caro.local:$boundPort/f" else "",
      "port" to boundPort,
      "requests" to reqs,
      "lastClientIp" to ip,
      "lastRequestAt" to at,
      "lastPhotoRequestAt" to pAt,
      "clients" to clients,
      "photoRequests" to photos,
      "weatherOk" to weatherOk,
      "weatherError" to weatherError,
      "weatherCity" to weatherCity,
      "photoCount" to frameCount(),
      "thumbCacheMB" to ((if (ctx != null) thumbCacheBytes(ctx) else 0L) / 1048576L).toInt(),
      "manifestVersion" to manifestVersion,
      "mdns" to CaroMdnsResponder.isRunning(),
      "mdnsError" to CaroMdnsResponder.lastError,
      "mdnsQueries" to CaroMdnsResponder.queryCount,
      "mdnsAnswers" to CaroMdnsResponder.answerCount,
      "mdnsMatched" to CaroMdnsResponder.matchedCount,
      "mdnsSendFailures" to CaroMdnsResponder.sendFailures,
      "mdnsSamples" to CaroMdnsResponder.lastQueries,
      "nsd" to nsdActive,
      "nsdName" to nsdName,
      "wifiSsid" to wifiSsid(ctx),
      "localIp" to (lanAddress() ?: ""),
      // 授权：档位、指纹、到期日、读授权错误原因。
      "tier" to (licenseForDiag(ctx)?.tier ?: "free"),
      "licenseMid" to (licenseForDiag(ctx)?.mid ?: ""),
      "licenseExp" to (licenseForDiag(ctx)?.exp ?: ""),
      "licenseError" to (licenseForDiag(ctx)?.reason ?: ""),
      "freeLimit" to FREE_FRAME_LIMIT,
    )
  }

  /** 读授权诊断（无 context / 抛错都返回 null，不让诊断因授权模块挂掉）。 */
  private fun licenseForDiag(ctx: Context?): CaroLicense.Info? =
    ctx?.let { try { CaroLicense.readInfo(it) } catch (e: Exception) { println("[CaroLicense] 读授权失败：${e.message}"); null } }

  /** 本地授权详情：档位/指纹/到期/错误原因；无 context 时返回 free 空态。 */
  private fun licenseInfoMap(): Map<String, Any?> {
    // Falls back to a free-tier Info when there is no context or reading throws.
    val info = licenseForDiag(appContext.reactContext)
      ?: CaroLicense.Info("free", "", "", "无法读取授权（no context）", "")
    return mapOf(
      "tier" to info.tier,
      "mid" to info.mid,
      "exp" to info.exp,
      "licenseMid" to info.licenseMid,
      "error" to info.reason,
      "freeLimit" to FREE_FRAME_LIMIT,
    )
  }

  private fun frameDiagJson(): ByteArray {
    val m = frameDiagMap()
    val obj = JSONObject()
    val cl = JSONArray()
    (m["clients"] as? List<*>)?.forEach { cl.put(it ?: "") }
    // Copied key by key, so a new key in frameDiagMap shows up in /api/frame/diag only once it is
    // added here too.
    obj.put("enabled", m["enabled"]); obj.put("url", m["url"]); obj.put("port", m["port"])
    obj.put("requests", m["requests"]); obj.put("lastClientIp", m["lastClientIp"])
    obj.put("lastRequestAt", m["lastRequestAt"]); obj.put("lastPhotoRequestAt", m["lastPhotoRequestAt"])
    obj.put("clients", cl); obj.put("photoRequests", m["photoRequests"])
    obj.put("weatherOk", m["weatherOk"]); obj.put("weatherError", m["weatherError"]); obj.put("weatherCity", m["weatherCity"])
    obj.put("photoCount", m["photoCount"]); obj.put("thumbCacheMB", m["thumbCacheMB"])
    obj.put("manifestVersion", m["manifestVersion"])
    obj.put("mdns", m["mdns"]); obj.put("mdnsError", m["mdnsError"])
    obj.put("mdnsQueries", m["mdnsQueries"]); obj.put("mdnsAnswers", m["mdnsAnswers"])
    obj.put("mdnsMatched", m["mdnsMatched"]); obj.put("mdnsSendFailures", m["mdnsSendFailures"])
    obj.put("mdnsSamples", m["mdnsSamples"])
    obj.put("nsd", m["nsd"]); obj.put("nsdName", m["nsdName"])
    obj.put("wifiSsid", m["wifiSsid"]); obj.put("localIp", m["localIp"])
    obj.put("tier", m["tier"]); obj.put("licenseMid", m["licenseMid"])
    obj.put("licenseExp", m["licenseExp"]); obj.put("licenseError", m["licenseError"])
    obj.put("freeLimit", m["freeLimit"])
    return obj.toString().toByteArray(Charsets.UTF_8)
  }

  private fun frameSettingsJson(): ByteArray = JSONObject()
    .put("sec", frameSec).put("fit", frameFit)
    .put("blur", frameBlur).put("sort", frameSort).put("size", frameSize)
    .put("clock", frameClock).put("wx", frameWx).put("night", frameNight)
    .put("n1", frameNightStart).put("n2", frameNightEnd)
    .put("manifestVersion", manifestVersion)
    .toString().toByteArray(Charsets.UTF_8)

  // 主机推来的天气缓存，weatherLock 保护 weatherJson / weatherAt
  private val weatherLock = Any()
  private var weatherJson: ByteArray? = null
  private var weatherAt = 0L
  @Volatile private var weatherOk = false
  @Volatile private var weatherError = ""
  @Volatile private var weatherCity = ""

  /** 缓存推来的天气 JSON，供副屏读取。 */
  private fun setFrameWeather(json: String): Map<String, Any?> {
    // Only a JSON object is accepted; it is re-serialized, so the cached bytes are normalized
    // JSON.
    val obj = try { JSONObject(json) } catch (e: Exception) { return mapOf("ok" to false, "error" to "bad json") }
    val bytes = obj.toString().toByteArray(Charsets.UTF_8)
    synchronized(weatherLock) { weatherJson = bytes; weatherAt = System.currentTimeMillis() }
    // A payload with error=true is still cached and served; only the status fields reflect the
    // error.
    val err = obj.optBoolean("error", false)
    weatherOk = !err
    weatherError = obj.optString("errorText", "")
    weatherCity = obj.optString("city", "")
    if (err) println("[CaroWeather] 主机推送失败：")
    return mapOf("ok" to true, "error" to "")
  }

  private fun weatherPayload(): ByteArray = synchronized(weatherLock) {
    val json = weatherJson
    // Cached weather older than WEATHER_PUSH_TTL_MS (2 hours), or never set, is replaced by
    // WEATHER_ERROR.
    if (json != null && System.currentTimeMillis() - weatherAt <= WEATHER_PUSH_TTL_MS) json else WEATHER_ERROR
  }

  // Set by startMdnsRetry and cleared by stopMdnsRetry or by the thread itself when it ends.
  @Volatile private var mdnsRetryThread: Thread? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  // NSD 兜底的 listener 句柄 + 是否已注册，停服务时注销
  @Volatile private var nsdActive: Boolean = false
  private var nsdListener: NsdManager.RegistrationListener? = null

  // Display defaults until setFrameOptions changes them; they are kept in memory only.
  @Volatile private var frameSec: Int = 10
  @Volatile private var frameFit: String = "all"
  @Volatile private var frameClock: Boolean = false
  @Volatile private var frameWx: Boolean = false
  @Volatile private var frameNight: Boolean = false
  @Volatile private var frameNightStart: String = "2200"
  @Volatile private var frameNightEnd: String = "0700"
  @Volatile private var frameBlur: Boolean = false
  @Volatile private var frameSort: String = "random"
  @Volatile private var frameSize: String = "m"
  @Volatile private var nsdName: String = ""

  // 只接受合法取值，非法的忽略；返回当前完整设置
  private fun setFrameOptions(options: Map<String, Any?>): Map<String, Any?> {
    (options["sec"] as? Number)?.let { frameSec = it.toInt().coerceIn(5, 300) }
    (options["fit"] as? String)?.let { if (it == "all" || it == "dir") frameFit = it }
    (options["clock"] as? Boolean)?.let { frameClock = it }
    (options["wx"] as? Boolean)?.let { frameWx = it }
    (options["night"] as? Boolean)?.let { frameNight = it }
    (options["n1"] as? String)?.let { if (isHhmm(it)) frameNightStart = it }
    (options["n2"] as? String)?.let { if (isHhmm(it)) frameNightEnd = it }
    (options["blur"] as? Boolean)?.let { frameBlur = it }
    (options["sort"] as? String)?.let {
      // Values other than these three are ignored, so the previous sort order stays.
      when (it) {
        "random", "name", "time" -> frameSort = it
      }
    }
    (options["sz"] as? String)?.let {
      // The size option arrives under the key "sz" and only s, m or l are accepted.
      when (it) {
        "s", "m", "l" -> frameSize = it
      }
    }
    // The same keys as the input, so JS can read back what was actually applied after validation.
    return mapOf(
      "sec" to frameSec, "fit" to frameFit,
      "clock" to frameClock, "wx" to frameWx,
      "night" to frameNight, "n1" to frameNightStart,
      "n2" to frameNightEnd, "blur" to frameBlur,
      "sort" to frameSort, "sz" to frameSize
    )
  }

  // 四位数字 HHMM，时 0-23、分 0-59
  private fun isHhmm(raw: String): Boolean {
    // "2200" passes; "2460" fails on minutes and "7:00" fails the length and digit check.
    if (raw.length != 4 || !raw.all { it.isDigit() }) return false
    val h = raw.substring(0, 2).toIntOrNull() ?: return false
    val m = raw.substring(2, 4).toIntOrNull() ?: return false
    return h in 0..23 && m in 0..59
  }

  private fun frameQuery(): String = ""

  private fun frameSuffix(): String = ""

  private fun frameDir(ctx: Context): File {
    val file = File(ctx.filesDir, FRAME_DIR)
    file.mkdirs()
    return file
  }

  private fun frameCount(): Int {
    loadFrameManifestFromDiskIfNeeded()
    return synchronized(frameLock) { frameEntries.size }
  }

  // The host name is caro.local rather than the IP, and the result is empty while the server has
  // no port.
  private fun frameUrl(): String {
    val port = boundPort
    if (port <= 0) return ""
    return "http://caro.local:$port/f"
  }

  private fun frameInfo(): Map<String, Any?> {
    val ip = lanAddress() ?: ""
    val port = boundPort
    val host = if (ip.isEmpty()) "127.0.0.1" else ip
    return mapOf(
      "enabled" to CaroFrameService.running,
      "ip" to ip, "port" to port,
      "baseUrl" to (if (port > 0) "http://$host:$port/frame" else ""),
      "shortUrl" to (if (port > 0) "http://caro.local:$port/f" else ""),
      "ipUrl" to (if (port > 0) "http://$host:$port/f" else ""),
      "mdns" to CaroMdnsResponder.isRunning(),
      "mdnsError" to CaroMdnsResponder.lastError,
      "sec" to frameSec, "fit" to frameFit,
      "clock" to frameClock, "wx" to frameWx,
      "night" to frameNight, "n1" to frameNightStart,
      "n2" to frameNightEnd, "blur" to frameBlur,
      "sort" to frameSort, "sz" to frameSize,
      "manifestVersion" to manifestVersion,
      "count" to frameCount()
    )
  }

  private fun setFrameEnabled(enabled: Boolean): Map<String, Any?> {
    val ctx = appContext.reactContext
      ?: return mapOf("enabled" to false, "count" to 0, "error" to "no context")
    return try {
      frameDir(ctx)
      if (enabled) {
        // frameUrl is empty when start has not bound a port, so the service gets "".
        CaroFrameService.start(ctx, frameUrl())
        startMdnsWithRetry(ctx)
        registerNetworkRestart(ctx)
        // NSD is tried only when the first mDNS start failed; it still needs a bound port.
        if (!CaroMdnsResponder.isRunning()) startNsdFallback(ctx)
      } else {
        // Shutdown mirrors startup: the service, mDNS, the retry thread, the Wi-Fi callback, then
        // NSD.
        CaroFrameService.stop(ctx)
        CaroMdnsResponder.stop()
        stopMdnsRetry()
        unregisterNetworkRestart(ctx)
        stopNsdFallback(ctx)
      }
      mapOf(
        "enabled" to enabled,
        "count" to frameCount(),
        "mdns" to CaroMdnsResponder.isRunning(),
        "mdnsError" to CaroMdnsResponder.lastError,
        "nsd" to nsdActive, "nsdName" to nsdName,
        "error" to ""
      )
    } catch (e: Exception) {
      println("[CaroUploadServer] 副屏服务开关失败：${e.message}")
      mapOf(
        "enabled" to CaroFrameService.running,
        "count" to frameCount(),
        "mdns" to CaroMdnsResponder.isRunning(),
        "mdnsError" to CaroMdnsResponder.lastError,
        "nsd" to nsdActive,
        "nsdName" to nsdName,
        "error" to (e.message ?: e.javaClass.simpleName)
      )
    }
  }

  // 失败不抛, 仅记日志 + 安排后台重试线程
  private fun startMdnsWithRetry(ctx: Context) {
    // The address provider is passed as a lambda, so each start reads the current LAN address.
    if (CaroMdnsResponder.start(ctx) { lanAddress() }) {
      stopMdnsRetry()
      return
    }
    println("[CaroMdns] 首次启动失败（${CaroMdnsResponder.lastError}），开始每 30 秒重试")
    startMdnsRetry(ctx)
  }

  // 后台线程只持有 applicationContext
  private fun startMdnsRetry(ctx: Context) {
    // A live retry thread is reused, so repeated failures never start a second one.
    mdnsRetryThread?.takeIf { it.isAlive }?.let { return }
    val appCtx = ctx.applicationContext
    val t = Thread({
      for (i in 1..MDNS_RETRY_MAX) {
        // At most MDNS_RETRY_MAX attempts, MDNS_RETRY_MS apart, which is about 10 minutes. The
        // interrupt from stopMdnsRetry wakes the sleep and ends the loop.
        try { Thread.sleep(MDNS_RETRY_MS) } catch (_: InterruptedException) { break }
        // Retries stop once the frame service is no longer running.
        if (!CaroFrameService.running) break  // 服务停了就没意义重试
        if (CaroMdnsResponder.start(appCtx) { lanAddress() }) {
          println("[CaroMdns] 第 $i 次重试成功")
          break
        }
      }
      // The thread clears its own reference on exit, so a later failure can start a new retry
      // loop.
      mdnsRetryThread = null
    }, "caro-mdns-retry")
    t.isDaemon = true
    t.start()
    mdnsRetryThread = t
  }

  private fun stopMdnsRetry() {
    // The reference is cleared before the interrupt, so a concurrent start sees no live thread.
    mdnsRetryThread?.let {
      mdnsRetryThread = null
      try { it.interrupt() } catch (_: Exception) {}
    }
  }

  // mDNS 起不来时用系统 NSD 注册 _http._tcp 兜底
  private fun startNsdFallback(ctx: Context) {
    // Only one registration is kept at a time; a second call is a no-op until stopNsdFallback
    // runs.
    if (nsdListener != null) return
    if (boundPort <= 0) {
      println("[CaroNsd] 端口还没起来，跳过 NSD 兜底")
      return
    }
    val nsd = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    if (nsd == null) {
      println("[CaroNsd] 没有 NsdManager，无法兜底")
      return
    }
    // The system may rename the service on a name conflict; onServiceRegistered stores the name
    // actually used.
    val info = NsdServiceInfo().apply {
      serviceName = "Caro iPad"
      serviceType = "_http._tcp."
      port = boundPort
    }
    val listener = object : NsdManager.RegistrationListener {
      override fun onServiceRegistered(si: NsdServiceInfo) {
        nsdActive = true
        nsdName = si.serviceName
        println("[CaroNsd] 已注册 ${si.serviceName}._http._tcp（端口 $boundPort）")
      }
      override fun onRegistrationFailed(si: NsdServiceInfo, errorCode: Int) {
        nsdActive = false
        println("[CaroNsd] 注册失败（错误码 $errorCode）")
      }
      override fun onServiceUnregistered(si: NsdServiceInfo) {
        nsdActive = false
        println("[CaroNsd] 已注销")
      }
      override fun onUnregistrationFailed(si: NsdServiceInfo, errorCode: Int) {
        nsdActive = false
      }
    }
    try {
      nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
      // The listener is kept only when registerService did not throw, so stopNsdFallback
      // unregisters only real registrations.
      nsdListener = listener
    } catch (e: Exception) {
      println("[CaroNsd] registerService 抛错：${e.message}")
    }
  }

  private fun stopNsdFallback(ctx: Context) {
    // The fields are cleared before unregistering, so a failed unregister still leaves the
    // fallback marked inactive.
    val listener = nsdListener ?: return
    nsdListener = null
    nsdActive = false
    nsdName = ""
    try {
      val nsd = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
      nsd?.unregisterService(listener)
    } catch (e: Exception) {
      println("[CaroNsd] 注销失败：${e.message}")
    }
  }

  // 监听 Wi-Fi 网络，网络恢复时重启 mDNS
  private fun registerNetworkRestart(ctx: Context) {
    if (networkCallback != null) return
    val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return
    val callback = object : ConnectivityManager.NetworkCallback() {
      // Android also calls onAvailable for a Wi-Fi network already connected at registration, so
      // enabling the frame can restart mDNS right away.
      override fun onAvailable(network: Network) {
        if (!CaroFrameService.running) return
        CaroMdnsResponder.stop()
        startMdnsWithRetry(ctx)
      }
    }
    try {
      cm.registerNetworkCallback(
        NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
        callback
      )
      networkCallback = callback
    } catch (e: Exception) {
      println("[CaroUploadServer] 注册网络监听失败：${e.message}")
    }
  }

  private fun unregisterNetworkRestart(ctx: Context) {
    val callback = networkCallback ?: return
    networkCallback = null
    try {
      val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      cm?.unregisterNetworkCallback(callback)
    } catch (e: Exception) {
      println("[CaroUploadServer] 注销网络监听失败：${e.message}")
    }
  }

  // 删除缓存里的缩略图，返回删掉的文件数
  private fun clearFrameThumbs(): Int {
    // Removes only top-level files; returns 0 without a context.
    val ctx = appContext.reactContext ?: return 0
    var deleted = 0
    runCatching {
      File(ctx.cacheDir, FRAME_THUMB_DIR).listFiles()?.forEach { f ->
        if (f.isFile && f.delete()) deleted++
      }
    }
    return deleted
  }


  // MARK: - 内部类型

  private data class FrameEntry(
    val id: String,
    val uri: String,
    val name: String,
    val mtime: Long,
    val w: Int,
    val h: Int,
    val localUri: String,
    val headers: Map<String, String>
  )

  // MARK: - 数字相框：清空 / 复制

  private fun clearFramePhotos(): Int {
    val ctx = appContext.reactContext ?: return 0
    var n = 0
    val dir = File(ctx.filesDir, FRAME_DIR)
    /**
     * Every file except manifest.json is deleted and counted, and subfolders are deleted but not
     * counted.
     */
    dir.listFiles()?.forEach { f ->
      if (f.isFile && f.name != FRAME_MANIFEST_FILE) {
        if (f.delete()) n++
      } else if (f.isDirectory) {
        f.deleteRecursively()
      }
    }
    // 清缩略图缓存目录
    try { File(ctx.cacheDir, FRAME_THUMB_DIR).listFiles()?.forEach { it.delete() } } catch (_: Throwable) {}
    return n
  }

  /**
   * 把 JS 传来的 uris 复制进 caro-frame。
   * 返回 {ok, failed, error}。
   */
  private fun copyToFrame(uris: List<String>, names: List<String>): Map<String, Any> {
    val ctx = appContext.reactContext
    if (ctx == null) return mapOf("ok" to 0, "failed" to uris.size, "error" to "no context")
    val dir = frameDir(ctx)
    var ok = 0
    var failed = 0
    for ((i, uri) in uris.withIndex()) {
      // Names are matched to uris by index; a missing name becomes "frame_<index>", and a name
      // that sanitises to empty counts as failed.
      val baseName = sanitizeFrameName(names.getOrNull(i) ?: "frame_$i")
      if (baseName.isEmpty() || copyOneIntoFrame(ctx, dir, uri, baseName) == null) failed++ else ok++
    }
    println("[CaroUploadServer] 副屏复制（快照模式）：成功 $ok / 失败 $failed（共 ${uris.size}）")
    return mapOf("ok" to ok, "failed" to failed, "error" to "")
  }

  /** 文件名清洗：去掉扩展名、过滤非法字符 */
  private fun sanitizeFrameName(raw: String): String {
    // Strips a short extension, replaces characters outside A-Z, a-z, 0-9, dot, underscore and
    // hyphen, trims leading and trailing dots and underscores, and keeps 64: "My Photo.HEIC"
    // becomes "My_Photo".
    return raw
      .replace(Regex("\\.[A-Za-z0-9]{1,5}$"), "")
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
      .trim('.', '_')
      .take(64)
  }

  /** 复制一张源照片进 caro-frame：白名单格式「原字节直拷」（零重编码、GIF 等动图原样保留），其它格式解码后等比缩放为 JPEG。成功返回目标文件，失败返回 null。 */
  private fun copyOneIntoFrame(ctx: Context, dir: File, rawUri: String, baseName: String): File? {
    val s = rawUri.trim()
    if (s.isEmpty()) return null
    val uri = try { Uri.parse(s) } catch (_: Exception) { return null }
    val scheme = (uri.scheme ?: "").lowercase()
    // ✅ 原后缀优先：从 MIME（content://）或源文件名（file:///path）推断
    val mime: String? = if (scheme == "content") {
      try { ctx.contentResolver.getType(uri) } catch (_: Exception) { null }
    } else null
    val srcNameRaw = uri.lastPathSegment ?: ""
    val ext = frameExtOf(mime, srcNameRaw)  // 仅白名单（gif/jpg/png/webp）命中才原样拷贝；其它退化重编码 jpg
    try {
      val input: InputStream = openFrameInputStream(ctx, uri, scheme, s) ?: return null
      if (ext != null) {
        // ✅ 快路：原后缀字节流直写，零解码，GIF 动图原样保留
        val file = uniqueTarget(dir, "$baseName.$ext")
        input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o, 128 * 1024) } }
        // The size limit is checked after the full copy, and a rejected file is deleted.
        if (file.length() <= 0 || file.length() > FRAME_MAX_SRC_BYTES) {
          file.delete(); return null  // 空文件或超过 40MB 的文件不收
        }
        return file
      }
      // 其它格式（HEIC/BMP/TIFF 等）才退化：解码 → 等比缩≤2560 → JPEG q0.88
      val srcTmp = File(ctx.cacheDir, "caro-frame-src-${System.nanoTime()}.bin")
      try {
        input.use { i -> srcTmp.outputStream().use { o -> i.copyTo(o, 128 * 1024) } }
        // Oversized sources return null before decoding; transcoding caps the width at 2560 with
        // quality 88.
        return if (srcTmp.length() > FRAME_MAX_SRC_BYTES) null else {
          val t = uniqueTarget(dir, "$baseName.jpg")
          if (transcodeToJpeg(srcTmp, t, maxWidth = FRAME_TRANSCODE_MAX_W, quality = 88)) t else null
        }
      } finally {
        runCatching { srcTmp.delete() }
      }
    } catch (e: Exception) {
      println("[CaroUploadServer] 复制照片失败：$s（${e.message}）")
      return null
    }
  }

  /** 按 scheme 打开源照片：content:// 走 ContentResolver，file:// 与裸绝对路径走文件；打不开返回 null。 */
  private fun openFrameInputStream(ctx: Context, uri: Uri, scheme: String, raw: String): InputStream? {
    return try {
      // A bare absolute path has no scheme and is opened as a file; any other scheme, http
      // included, gives null.
      when (scheme) {
        "content" -> ctx.contentResolver.openInputStream(uri)
        "file" -> {
          val path = uri.path ?: return null
          FileInputStream(File(path))
        }
        "" -> if (raw.startsWith("/")) FileInputStream(File(raw)) else null
        else -> null
      }
    } catch (e: Exception) {
      println("[CaroUploadServer] 打开照片失败：$raw（${e.message}）")
      null
    }
  }

  /** MIME/文件名 → 原后缀。仅白名单内的格式才走「原字节直拷」（GIF 动图原样保留），其它返回 null（走 JPEG 转码兜底）。 */
  private fun frameExtOf(mime: String?, sourceName: String): String? {
    val m = (mime ?: "").lowercase()
    when {
      m.contains("jpeg") || m.contains("jpg") -> return "jpg"
      m.contains("png") -> return "png"
      m.contains("webp") -> return "webp"
      m.contains("gif") -> return "gif"
    }
    val e = sourceName.substringAfterLast('.', "").lowercase()
    return when (e) {
      "jpg", "jpeg" -> "jpg"
      "png" -> "png"
      "webp" -> "webp"
      "gif" -> "gif"
      else -> null  // HEIC/BMP/TIFF 等 → 退化 JPEG 转码
    }
  }

  /** 解码 src，宽度等比缩到不超过 maxWidth，以 JPEG 写入 target（先写临时文件再改名）。成功且非空返回 true。 */
  private fun transcodeToJpeg(src: File, target: File, maxWidth: Int, quality: Int = 80): Boolean {
    val bounds = BitmapFactory.Options()
    bounds.inJustDecodeBounds = true
    try {
      BitmapFactory.decodeFile(src.absolutePath, bounds)
    } catch (_: Throwable) {
      return false
    }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
    // 先用 2 的幂降采样，减少解码内存
    var sample = 1
    // Power-of-two downsampling while the next halving still meets maxWidth: 6000 wide at maxWidth
    // 1280 gives sample 4, decoding about 1500 wide before scaling to 1280.
    while (bounds.outWidth / (sample * 2) >= maxWidth) {
      sample *= 2
    }
    val opts = BitmapFactory.Options()
    opts.inSampleSize = sample
    // RGB_565 halves pixel memory and drops alpha, so transparent areas do not survive.
    opts.inPreferredConfig = Bitmap.Config.RGB_565
    val bitmap = try { BitmapFactory.decodeFile(src.absolutePath, opts) } catch (_: Throwable) { null } ?: return false
    try {
      // The scale never exceeds 1, so images narrower than maxWidth keep their size.
      val scale = minOf(1.0f, maxWidth.toFloat() / bitmap.width)
      val w = maxOf(1, (bitmap.width * scale).roundToInt())
      val h = maxOf(1, (bitmap.height * scale).roundToInt())
      val scaled = if (w == bitmap.width && h == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
      // The temp file sits beside the target, so the rename stays within one folder, and its .tmp
      // suffix keeps the cache sweep away from it.
      val tmp = File(target.parentFile ?: src.parentFile, "${target.name}.${System.nanoTime()}.tmp")
      FileOutputStream(tmp).use { o ->
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, o)
        o.flush()
      }
      if (scaled !== bitmap) scaled.recycle()
      bitmap.recycle()
      // When the rename fails, the temp file is copied over the target and then removed.
      if (!tmp.renameTo(target)) {
        tmp.copyTo(target, overwrite = true)
        tmp.delete()
      }
      return target.length() > 0
    } catch (e: Throwable) {
      println("[CaroUploadServer] 转码失败：${src.name}（${e.message}）")
      return false
    }
  }

  /** 同名不覆盖：foo.jpg → foo-1.jpg → foo-2.jpg … */
  private fun uniqueTarget(dir: File, name: String): File {
    var candidate = File(dir, name)
    if (!candidate.exists()) return candidate
    val dot = name.lastIndexOf('.')
    // dot > 0 treats a leading-dot name such as ".jpg" as having no extension.
    val stem = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    var i = 1
    // Tries "a-1.jpg", "a-2.jpg" and so on; after 9999 attempts the last candidate is returned
    // even if it exists.
    while (candidate.exists() && i < 10000) {
      candidate = File(dir, "$stem-$i$ext")
      i++
    }
    return candidate
  }
}

package expo.modules.carouploadserver

import expo.modules.kotlin.modules.Module
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

import kotlin.text.Charsets

class CaroUploadServerModule : Module() {
  // MARK: - HTTP 服务

  // 当前监听的实际端口；起服后填入，停服置 0
  private var boundPort = 0

  // 当前服务端 socket；null 表示未启动
  private var serverSocket: ServerSocket? = null

  // 后台 accept 工作线程
  private var worker: Thread? = null

  // 起服：先停旧服，再绑定 0.0.0.0:port，后台线程逐连接派发到 handle
  private fun start(port: Int): Map<String, Any> {
    stop()
    val socket: ServerSocket
    try {
      socket = ServerSocket()
      socket.reuseAddress = true
      socket.bind(InetSocketAddress("0.0.0.0", port))
    } catch (e: Exception) {
      val msg = "BIND_FAILED: " + (e.message ?: e.javaClass.simpleName)
      println("[CaroUploadServer] 启动失败 $msg")
      sendEvent("onServerError", mapOf("message" to msg, "port" to port, "code" to 1))
      throw IllegalStateException(msg)
    }
    boundPort = socket.localPort
    serverSocket = socket
    val thread = Thread({
      while (true) {
        // accept 失败（含 socket 被关闭）即结束工作线程
        val conn = try {
          socket.accept()
        } catch (e: Exception) {
          break
        }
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
    if (port <= 0) return mapOf("ok" to false, "ms" to 0, "error" to "没有监听端口")
    val startedAt = System.currentTimeMillis()
    return try {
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
    worker?.interrupt()
    worker = null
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
        val requestLine = readHttpLine(input) ?: return
        val parts = requestLine.split(" ")
        val method = parts.getOrNull(0) ?: ""
        val target = parts.getOrNull(1) ?: "/"
        val reqPath = target.substringBefore('?')
        val reqQuery = parseQuery(target)
        var contentLength = -1
        var userAgent = ""
        while (true) {
          val line = readHttpLine(input) ?: break
          if (line.isEmpty()) break
          val idx = line.indexOf(':')
          if (idx > 0) {
            val key = line.substring(0, idx).trim().lowercase()
            val value = line.substring(idx + 1).trim()
            if (key == "content-length") contentLength = value.toIntOrNull() ?: -1
            if (key == "user-agent") userAgent = value
          }
        }

        val clientIp = sock.inetAddress?.hostAddress ?: ""
        recordRequest(clientIp, method, reqPath)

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
        println("[CaroUploadServer] $method $reqPath ⇒ 已处理")
      }
    } catch (e: Exception) {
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
      if (b == -1) return if (sb.isEmpty()) null else sb.toString()
      when (b) {
        '\n'.code -> break
        '\r'.code -> continue   // 忽略 \r（\r\n 只认 \n 结行）
        else -> sb.append(b.toChar())
      }
      if (sb.length > 8192) break  // 单行长度上限，防病态输入
    }
    return sb.toString()
  }

  // 按 Content-Length 读至多 n 字节；提前结束则返回已读部分
  private fun readBody(input: InputStream, length: Int): ByteArray {
    if (length <= 0) return ByteArray(0)
    if (length > maxBodyBytes) throw IllegalStateException("请求体过大: $length")
    val buf = ByteArray(length)
    var off = 0
    while (off < length) {
      val n = input.read(buf, off, length - off)
      if (n <= 0) break
      off += n
    }
    return if (off == length) buf else buf.copyOf(off)
  }
}

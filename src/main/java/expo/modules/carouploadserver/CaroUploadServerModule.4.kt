package expo.modules.carouploadserver

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.FileInputStream
import java.net.Socket
import java.net.URLDecoder

class CaroUploadServerModule : Module() {
  @Volatile
  private var frameEntries: List<FrameEntry> = emptyList()

  private val frameLock = Any()

  private fun saveToPublicPictures(ctx: Context, bytes: ByteArray, ext: String): String {
    // The millisecond remainder is padded to 3 digits, so 7 ms gives "-007". Two saves collide
    // only within the same millisecond.
    val stamp =
      java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
        .format(java.util.Date()) +
        "-" + (System.currentTimeMillis() % 1000).toString().padStart(3, '0')
    val fileName = "$stamp.$ext"
    try {
      if (android.os.Build.VERSION.SDK_INT < 29) {
        // Android 9 及以下：直接写外部公共目录（需 WRITE_EXTERNAL_STORAGE）
        val dir = java.io.File(
          android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_PICTURES,
          ),
          "Caro/扫码",
        )
        if (!dir.exists()) dir.mkdirs()
        val f = java.io.File(dir, fileName)
        f.writeBytes(bytes)
        println("[CaroUploadServer] 已写入公共目录 ${f.absolutePath}")
        return f.absolutePath
      }
      // Android 10+：MediaStore 公共目录，无需存储权限，卸载后仍保留
      val values = android.content.ContentValues().apply {
        put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(android.provider.MediaStore.Images.Media.MIME_TYPE, if (ext == "png") "image/png" else "image/jpeg")
        put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Caro/扫码")
        // The row is hidden from other apps until IS_PENDING is set back to 0 after the write.
        put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
      }
      val resolver = ctx.contentResolver
      val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return ""
      resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return ""
      values.clear()
      values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
      println("[CaroUploadServer] 已写入公共目录 Pictures/Caro/扫码/$fileName")
      // On 10+ a content URI is returned, below that a file path. An empty string means the save
      // failed.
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
    val runtimeFile = java.io.File(ctx.filesDir, assetName)
    // A non-empty file in filesDir overrides the bundled asset. caro-h5.html always comes from the
    // asset.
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
      val withQuota = String(bytes, Charsets.UTF_8)
      // Every placeholder is replaced. Without one, the banner goes after the first literal
      // "<body>". If neither is found, the page goes out unchanged.
      val patched = if (withQuota.contains("%QUOTA%")) {
        withQuota.replace("%QUOTA%", quota)
      } else {
        withQuota.replaceFirst(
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

  private fun quotaBannerText(ctx: Context): String {
    // Any failure shows the full free quota.
    return try {
      val info = CaroLicense.readInfo(ctx)
      if (info != null && info.tier == "pro") {
        "Pro · 按设备空间"
      } else {
        val used = scanUploadUsed(ctx)
        // used=53 gives left=0, which shows the limit banner.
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

  /**
   * A failed read counts as 0 used.
   */
  private fun scanUploadUsed(ctx: Context): Int =
    try {
      ctx.getSharedPreferences("caro-frame-prefs", Context.MODE_PRIVATE)
        .getInt("scan_upload_used", 0)
    } catch (_: Exception) {
      0
    }

  private fun bumpScanUploadUsed(ctx: Context) {
    try {
      val prefs = ctx.getSharedPreferences("caro-frame-prefs", Context.MODE_PRIVATE)
      val n = prefs.getInt("scan_upload_used", 0) + 1
      prefs.edit().putInt("scan_upload_used", n).apply()
    } catch (e: Exception) {
      println("[CaroQuota] 计数失败：${e.message}")
    }
  }

  private fun respond(
    client: Socket,
    status: Int,
    contentType: String,
    body: ByteArray,
    cacheControl: String = "no-store",
  ) {
    // Unlisted codes still print "OK" as the reason phrase. The status line keeps the real code.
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
    // One response per socket. The client reads to Content-Length, then the connection closes.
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
    // Cached thumbnails may be kept for an hour, unlike the no-store default in respond.
    sb.append("Cache-Control: public, max-age=3600\r\n")
    sb.append("Access-Control-Allow-Origin: *\r\n")
    sb.append("Connection: close\r\n\r\n")
    val out = client.getOutputStream()
    out.write(sb.toString().toByteArray(Charsets.UTF_8))
    FileInputStream(file).use { it.copyTo(out, 64 * 1024) }
    out.flush()
  }

  private fun parseQuery(target: String): Map<String, String> {
    val q = target.indexOf('?')
    // With no query, or an empty one, this returns an empty map. A key without "=" maps to "". For
    // a repeated key the last value wins. A bad escape keeps the raw text.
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

  /** 处理 GET /photos/<id>：按 id 查清单取 uri → 读取 → 长边缩放 → JPEG。 */
  private fun handleFramePhoto(client: Socket, target: String, query: Map<String, String>) {
    val ctx = appContext.reactContext
    if (ctx == null) {
      respond(client, 500, "text/plain; charset=utf-8", "no context".toByteArray())
      return
    }
    loadFrameManifestFromDiskIfNeeded()
    val rawId = target.removePrefix("/photos/")
    // The extension is stripped only when 1 to 5 characters follow the last dot, so "abc.jpg"
    // gives "abc" but "a.thumbnail" is kept whole. An id with no dot is kept as is.
    val noExt = rawId.substringAfterLast('.', "").let { ext ->
      if (ext.isNotEmpty() && ext.length <= 5) rawId.substringBeforeLast('.') else rawId
    }
    val decoded = try { URLDecoder.decode(noExt, "UTF-8") } catch (_: Exception) { noExt }
    val id = sanitizeFrameId(decoded)
    if (id.isEmpty()) {
      respond(client, 404, "text/plain; charset=utf-8", "bad photo id".toByteArray())
      return
    }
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
    val safeEntry = if (entry.w <= 0 || entry.h <= 0) {
      val dims = probeImageSize(ctx, entry.uri, entry.localUri)
      if (dims != null) {
        val healed = entry.copy(w = dims.first, h = dims.second)
        synchronized(frameLock) {
          // The list is swapped for a new one, never changed in place, so readers holding the old
          // list stay consistent.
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

    // A missing or non-numeric w gives 1280, then it is clamped, so w=10000 serves 4096.
    val w = query["w"]?.trim()?.toIntOrNull() ?: 1280
    val longEdge = w.coerceIn(64, 4096)
    val cacheFile = thumbCacheFile(ctx, id, longEdge)
    // A non-empty cache file is reused unless it is older than the entry's mtime. An mtime of 0 or
    // less accepts any cached file.
    if (cacheFile.isFile && cacheFile.length() > 0 &&
      (safeEntry.mtime <= 0 || cacheFile.lastModified() >= safeEntry.mtime)
    ) {
      streamFile(client, cacheFile, "image/jpeg")
      return
    }
    val built = buildFrameThumb(ctx, safeEntry, longEdge, cacheFile)
    // A non-null result is treated as an error, sent as its status code and text. Null means the
    // thumbnail went to cacheFile.
    if (built != null) {
      respond(client, built.first, "text/plain; charset=utf-8", built.second.toByteArray())
      return
    }
    // The cache file is checked again after a build. The sweep runs only after a newly built
    // thumbnail.
    if (cacheFile.isFile && cacheFile.length() > 0) {
      sweepThumbCache(false)
      streamFile(client, cacheFile, "image/jpeg")
      return
    }
    respond(client, 500, "text/plain; charset=utf-8", "缩略图生成为空".toByteArray())
  }

}

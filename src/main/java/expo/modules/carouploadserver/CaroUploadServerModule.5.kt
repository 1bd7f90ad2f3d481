package expo.modules.carouploadserver

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONException

class CaroUploadServerModule : Module() {

  // 清单是否已经载入内存（从盘上读过或刚被注入）
  @Volatile private var frameLoadedFromDisk = false
  // 上次清理缩略图缓存的时间；非强制清理至少隔 60s
  @Volatile private var lastThumbSweep = 0L
  @Volatile private var manifestVersion = 0L
  @Volatile private var frameEntries: List<FrameEntry> = emptyList()
  private val frameLock = Any()

  /**
   * Returns null on success. Otherwise it returns an HTTP-style status and a message for the
   * client.
   */
  private fun buildFrameThumb(ctx: Context, entry: FrameEntry, width: Int, target: File): Pair<Int, String>? {
    // nanoTime keeps concurrent builds from sharing a source file. The finally block deletes it on
    // every return path.
    val tmp = File(ctx.cacheDir, "caro-frame-src-${System.nanoTime()}.bin")
    try {
      val stream = openFrameSource(ctx, entry)
        ?: return 404 to "取不到这张照片：${entry.uri.take(80)}"
      stream.use { input -> FileOutputStream(tmp).use { input.copyTo(it, 128 * 1024) } }
      val srcLen = tmp.length()
      if (srcLen <= 0) return 500 to "源文件是空的：${entry.name.ifEmpty { entry.id }}"
      // The limit is 41,943,040 bytes and is checked only after the full copy.
      if (srcLen > 40L * 1024 * 1024) return 500 to "源文件超过 40MB，已跳过：${entry.name.ifEmpty { entry.id }}"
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

  private fun openFrameSource(ctx: Context, entry: FrameEntry): InputStream? {
    // 本地 localUri 优先，是普通文件就直接读
    if (entry.localUri.isNotEmpty()) {
      val p = try {
        android.net.Uri.parse(entry.localUri).path ?: entry.localUri.removePrefix("file://")
      } catch (e: Exception) { entry.localUri.removePrefix("file://") }
      val f = File(p)
      if (f.isFile) {
        return try { f.inputStream() } catch (e: Exception) { null }
      }
    }
    // An unparsable uri returns null, which the caller reports as 404.
    val u = try { android.net.Uri.parse(entry.uri) } catch (e: Exception) { return null }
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
        for ((k, v) in entry.headers) setRequestProperty(k, v)
      }
      val code = conn.responseCode
      if (code !in 200..299) {
        println("[CaroUploadServer] 远程取图失败 HTTP $code：${entry.uri.take(80)}")
        runCatching { conn.disconnect() }
        null
      } else {
        java.io.BufferedInputStream(conn.inputStream)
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
    val dir = File(ctx.cacheDir, "frame-thumbs").also { it.mkdirs() }
    // The width is part of the name, so each requested width is cached separately.
    return File(dir, "$id@$width.jpg")
  }

  private fun sweepThumbCache(force: Boolean) {
    val now = System.currentTimeMillis()
    // The timestamp is updated before the context check, so a sweep that finds no context still
    // starts a new 60s window.
    if (!force && now - lastThumbSweep < 60_000L) return
    lastThumbSweep = now
    val ctx = appContext.reactContext ?: return
    val dir = File(ctx.cacheDir, "frame-thumbs")
    // Files ending in .tmp are neither counted toward the limits nor deleted here.
    val files = (dir.listFiles() ?: return).filter {
      it.isFile && !it.name.endsWith(".tmp")
    }.toMutableList()
    var totalBytes = files.sumOf { it.length() }
    if (files.size <= 1500 && totalBytes <= 1200L * 1024 * 1024) return
    var deleted = 0
    for (f in files.sortedBy { it.lastModified() }) {
      // Both limits are rechecked before each oldest-first delete. A file leaves the count only
      // when its delete succeeds, so undeletable files keep the loop running to the end.
      if (files.size <= 1500 && totalBytes <= 1200L * 1024 * 1024) break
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
    // frameEntries is only ever replaced whole here, so this snapshot can be iterated outside the
    // lock.
    val entries = synchronized(frameLock) { frameEntries }
    val photos = org.json.JSONArray()
    val dims = org.json.JSONArray()
    for (e in entries) {
      photos.put("/photos/${e.id}?w=1280")
      dims.put(org.json.JSONArray().put(e.w).put(e.h)) // 宽高，未知时为 0
    }
    val obj = org.json.JSONObject().put("photos", photos).put("dims", dims).put("count", entries.size)
    if (entries.isEmpty()) obj.put("error", "主机没有照片或还没选来源")
    return obj.toString().toByteArray(Charsets.UTF_8)
  }

  private fun setFrameManifest(json: String): Map<String, Any> {
    val parsed = parseFrameManifest(json)
    // Pro 判定走 CaroLicense
    val ctx = appContext.reactContext
    val info = ctx?.let { CaroLicense.readInfo(it) }
    val isPro = info?.isPro == true
    val limit = if (isPro) PRO_FRAME_LIMIT else FREE_FRAME_LIMIT
    // The list is cut to 500 on every tier first, so truncatedByFree is only true on the free tier
    // when more than 30 entries survive that cut. For example, 700 entries give 500 then 30 on the
    // free tier, and 500 on Pro.
    val capped = parsed.take(PRO_FRAME_LIMIT)  // 不论档位最多 500 条
    val truncatedByFree = !isPro && capped.size > limit
    val applied = if (capped.size > limit) capped.take(limit) else capped.toList()
    synchronized(frameLock) {
      frameEntries = applied
      frameLoadedFromDisk = true
    }
    persistFrameManifest(applied)
    cleanupLegacySnapshotPhotos()
    sweepThumbCache(force = true)   // 清单变了，强制 sweep 一次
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
    appContext.reactContext
    try {
      val arr = JSONArray(json)
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = sanitizeFrameId(o.optString("id", ""))
        val uri = o.optString("uri", "").trim()
        // Entries whose sanitized id or trimmed uri is empty are dropped.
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
        // Width and height are kept only as a pair. If either is not positive, both become 0, so
        // w=1920 with h=0 is stored as 0×0 (unknown).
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

}

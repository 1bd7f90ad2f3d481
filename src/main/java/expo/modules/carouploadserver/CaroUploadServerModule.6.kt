package expo.modules.carouploadserver

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class CaroUploadServerModule : Module() {
  private var boundPort: Int = 0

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
      // With inJustDecodeBounds the decoder only fills outWidth and outHeight and returns no
      // bitmap, so the image is never fully loaded into memory.
      val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      stream.use { BitmapFactory.decodeStream(it, null, opts) }
      // A failed decode leaves the size non-positive, so any size of zero or less maps to null.
      if (opts.outWidth > 0 && opts.outHeight > 0) Pair(opts.outWidth, opts.outHeight) else null
    } catch (_: Exception) { null }
  }

  @Volatile private var frameLoadedFromDisk = false

  /** 副屏清单落盘。 */
  private fun persistFrameManifest(entries: List<FrameEntry>) {
    val ctx = appContext.reactContext ?: return
    try {
      val dir = frameDir(ctx)
      val arr = org.json.JSONArray()
      for (e in entries) {
        arr.put(org.json.JSONObject()
          .put("id", e.id).put("uri", e.uri).put("name", e.name)
          .put("mtime", e.mtime).put("w", e.w).put("h", e.h)
          .put("localUri", e.localUri))
      }
      val final = File(dir, "manifest.json")
      final.writeText(arr.toString(), Charsets.UTF_8)
    } catch (e: Exception) { println("[CaroUploadServer] 副屏清单落盘失败：${e.message}") }
  }

  /** 从磁盘恢复清单，只做一次。 */
  private fun loadFrameManifestFromDiskIfNeeded() {
    synchronized(frameLock) {
      // The flag is set before the read, so a missing context, a missing file or a parse failure
      // is not retried on later calls.
      if (frameLoadedFromDisk) return
      frameLoadedFromDisk = true
      val ctx = appContext.reactContext ?: return
      val f = File(File(ctx.filesDir, "caro-frame"), "manifest.json")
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
    val root = File(ctx.filesDir, "caro-frame")
    var removed = 0; var bytes = 0L
    (root.listFiles() ?: emptyArray()).forEach { f ->
      if (f.isFile && f.name != "manifest.json" && f.extension.lowercase() in FRAME_EXTS) {
        bytes += f.length(); if (f.delete()) removed++
      }
    }
    // 1048576 bytes is 1 MiB, and integer division means under 1 MiB prints as 0MB.
    if (removed > 0) println("[CaroUploadServer] 已清理旧版副屏快照 $removed 张（${bytes / 1048576}MB）")
  }

  /** 防路径穿越——仅允许字母数字下划线横线，最长 64 字符。 */
  private fun sanitizeFrameId(raw: String): String =
    raw.trim().replace(Regex("[^A-Za-z0-9_-]"), "").take(64)

  private fun recordRequest(ip: String, method: String, path: String) {
    val now = System.currentTimeMillis()
    synchronized(statsLock) {
      requestCount++
      if (path.startsWith("/photos/")) { photoRequestCount++; lastPhotoRequestAt = now }
      if (ip.isNotEmpty()) {
        lastClientIp = ip; lastRequestAt = now
        ipLastSeen[ip] = now
        // Pruning runs only once more than 32 IPs are tracked, dropping those idle over 600_000 ms
        // (10 minutes), so the map can still exceed 32 if all are recent.
        if (ipLastSeen.size > 32) ipLastSeen.entries.removeAll { now - it.value > 600_000L }
      }
    }
  }

  private fun recentClients(now: Long): List<String> {
    val list: List<Pair<String, Long>>
    synchronized(statsLock) {
      // Expired IPs are always pruned here, and the snapshot is copied under the lock so the sort
      // below runs outside it.
      ipLastSeen.entries.removeAll { now - it.value > 600_000L }
      list = ipLastSeen.map { it.key to it.value }
    }
    // At most 8 IPs are returned, most recently seen first.
    return list.sortedByDescending { it.second }.take(8).map { it.first }
  }

  private fun thumbCacheBytes(ctx: Context): Long = try {
    File(ctx.cacheDir, "frame-thumbs").listFiles()?.filter { f -> f.isFile }?.sumOf { f -> f.length() } ?: 0L
  } catch (_: Exception) { 0L }

  /** 副屏诊断快照。 */
  private fun frameDiagMap(): Map<String, Any?> {
    val ctx = appContext.reactContext
    val now = System.currentTimeMillis()
    val clients = recentClients(now)
    var reqs: Int; var photos: Int; var ip: String?; var at: Long; var pAt: Long
    // All counters are read under one lock so the snapshot is consistent with itself.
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
      "mdns" to CaroMdnsResponder.isRunning,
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
      "freeLimit" to 30,
    )
  }

  /** 读授权诊断（无 context / 抛错都返回 null，不让诊断因授权模块挂掉）。 */
  private fun licenseForDiag(ctx: Context?): CaroLicense.Info? =
    ctx?.let { try { CaroLicense.readInfo(it) } catch (e: Exception) { println("[CaroLicense] 读授权失败：${e.message}"); null } }

  /** 本地授权详情：档位/指纹/到期/错误原因；无 context 时返回 free 空态。 */
  private fun licenseInfoMap(): Map<String, Any?> {
    val info = licenseForDiag(appContext.reactContext)
      ?: CaroLicense.Info("free", "", "", "无法读取授权（no context）", "")
    return mapOf(
      "tier" to info.tier,
      "mid" to info.mid,
      "exp" to info.exp,
      "licenseMid" to info.licenseMid,
      "error" to info.reason,
      "freeLimit" to 30,
    )
  }

  private fun frameDiagJson(): ByteArray {
    val m = frameDiagMap()
    val obj = org.json.JSONObject()
    val cl = org.json.JSONArray()
    (m["clients"] as? List<*>)?.forEach { cl.put(it ?: "") }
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

  private fun frameSettingsJson(): ByteArray = org.json.JSONObject()
    .put("sec", frameSec).put("fit", frameFit)
    .put("blur", frameBlur).put("sort", frameSort).put("size", frameSize)
    .put("clock", frameClock).put("wx", frameWx).put("night", frameNight)
    .put("n1", frameNightStart).put("n2", frameNightEnd)
    .put("manifestVersion", manifestVersion)
    .toString().toByteArray(Charsets.UTF_8)

  /** 缓存推来的天气 JSON，供副屏读取。 */
  private fun setFrameWeather(json: String): Map<String, Any?> {
    // Invalid JSON returns ok=false and leaves the previously cached weather untouched.
    val obj = try { org.json.JSONObject(json) } catch (e: Exception) { return mapOf("ok" to false, "error" to "bad json") }
    val bytes = obj.toString().toByteArray(Charsets.UTF_8)
    synchronized(weatherLock) { weatherJson = bytes; weatherAt = System.currentTimeMillis() }
    // A payload whose "error" flag is set is still cached and answered with ok=true, and the
    // failure shows only through weatherOk and weatherError.
    val err = obj.optBoolean("error", false)
    weatherOk = !err
    weatherError = obj.optString("errorText", "")
    weatherCity = obj.optString("city", "")
    if (err) println("[CaroWeather] 主机推送失败：")
    return mapOf("ok" to true, "error" to "")
  }

  private fun weatherPayload(): ByteArray = synchronized(weatherLock) {
    val json = weatherJson
    // Cached weather older than 7_200_000 ms (2 hours), or never set, is replaced by
    // WEATHER_ERROR.
    if (json != null && System.currentTimeMillis() - weatherAt <= 7_200_000L) json else WEATHER_ERROR
  }

}

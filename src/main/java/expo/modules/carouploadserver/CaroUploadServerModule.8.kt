package expo.modules.carouploadserver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.roundToInt

class CaroUploadServerModule : Module() {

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
    val dir = File(ctx.filesDir, "caro-frame")
    dir.listFiles()?.forEach { f ->
      if (f.isFile && f.name != "manifest.json") {
        if (f.delete()) n++
      } else if (f.isDirectory) {
        f.deleteRecursively()
      }
    }
    // 清缩略图缓存目录
    try { File(ctx.cacheDir, "frame-thumbs").listFiles()?.forEach { it.delete() } } catch (_: Throwable) {}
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
      val baseName = sanitizeFrameName(names.getOrNull(i) ?: "frame_$i")
      if (baseName.isEmpty() || copyOneIntoFrame(ctx, dir, uri, baseName) == null) failed++ else ok++
    }
    println("[CaroUploadServer] 副屏复制（快照模式）：成功 $ok / 失败 $failed（共 ${uris.size}）")
    return mapOf("ok" to ok, "failed" to failed, "error" to "")
  }

  /** 文件名清洗：去掉扩展名、过滤非法字符 */
  private fun sanitizeFrameName(raw: String): String {
    // Strips one trailing 1 to 5 character extension, then replaces disallowed characters. For
    // example, "IMG 001.HEIC" becomes "IMG_001". A name that ends up empty counts as a failed
    // copy.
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
        // The size is only known after the full copy. Empty results and results over 40 MB are
        // deleted and count as failures.
        if (file.length() <= 0 || file.length() > (40L * 1024 * 1024)) {
          file.delete(); return null  // 空文件或超过 40MB 的文件不收
        }
        return file
      }
      // 其它格式（HEIC/BMP/TIFF 等）才退化：解码 → 等比缩≤2560 → JPEG q0.88
      val srcTmp = File(ctx.cacheDir, "caro-frame-src-${System.nanoTime()}.bin")
      try {
        input.use { i -> srcTmp.outputStream().use { o -> i.copyTo(o, 128 * 1024) } }
        val out: File? = if (srcTmp.length() > 40 * 1024 * 1024) null else {
          val t = uniqueTarget(dir, "$baseName.jpg")
          if (transcodeToJpeg(srcTmp, t, maxWidth = 2560, quality = 88)) t else null
        }
        return out
      } finally {
        // Runs on success, failure and exceptions alike, so the spooled source is always removed.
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
    // Doubling stops while the halved width is still at least maxWidth, so the decoded width never
    // drops below maxWidth. For example, 6000 px wide with maxWidth 2560 gives sample 2 (3000 px);
    // the exact scale below brings it to 2560.
    while (bounds.outWidth / (sample * 2) >= maxWidth) {
      sample *= 2
    }
    val opts = BitmapFactory.Options()
    opts.inSampleSize = sample
    // RGB_565 halves the bitmap memory. Alpha is lost, which JPEG output cannot keep anyway.
    opts.inPreferredConfig = Bitmap.Config.RGB_565
    val bitmap = try { BitmapFactory.decodeFile(src.absolutePath, opts) } catch (_: Throwable) { null } ?: return false
    try {
      // Capped at 1 so narrower images are never enlarged.
      val scale = minOf(1.0f, maxWidth.toFloat() / bitmap.width)
      val w = maxOf(1, (bitmap.width * scale).roundToInt())
      val h = maxOf(1, (bitmap.height * scale).roundToInt())
      val scaled = if (w == bitmap.width && h == bitmap.height) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
      // The JPEG goes to a temp file first, so target only ever appears fully written. If the
      // rename fails, it is copied over instead.
      val tmp = File(target.parentFile ?: src.parentFile, "${target.name}.${System.nanoTime()}.tmp")
      FileOutputStream(tmp).use { o ->
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, o)
        o.flush()
      }
      if (scaled !== bitmap) scaled.recycle()
      bitmap.recycle()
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
    // dot > 0 treats a leading-dot name such as ".jpg" as a stem with no extension.
    val dot = name.lastIndexOf('.')
    val stem = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    var i = 1
    while (candidate.exists() && i < 10000) {
      candidate = File(dir, "$stem-$i$ext")
      i++
    }
    return candidate
  }

}

package expo.modules.carouploadserver

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Base64
import expo.modules.kotlin.modules.Module
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.Socket
import org.json.JSONObject

// Caro Android P2P 接收服务
//   Event("onUpload")  → 收到一张照片落盘后：{ fileName, path, bytes, takenAt, lat, lng, ... }
//   Event("onUploadFailed") → 解码失败 / 写盘失败 / 超出免费额度
//   POST /upload，体 { name, mime, takenAt?, lat?, lng?, data(base64) }

class CaroUploadServerModule : Module() {

  private fun handleUpload(client: Socket, body: ByteArray, device: String) {
    val json = try {
      JSONObject(String(body, Charsets.UTF_8))
    } catch (e: Exception) {
      respond(client, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"invalid json\"}".toByteArray(Charsets.UTF_8))
      return
    }
    val name = json.optString("name", "photo.jpg")
    val mime = json.optString("mime", "image/jpeg")
    val takenAt = if (json.isNull("takenAt")) "" else json.optString("takenAt", "")
    val lat = if (json.isNull("lat")) Double.NaN else json.optDouble("lat", Double.NaN)
    val lng = if (json.isNull("lng")) Double.NaN else json.optDouble("lng", Double.NaN)
    val datab64 = json.optString("data", "")

    if (datab64.isEmpty()) {
      respond(client, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"empty data\"}".toByteArray(Charsets.UTF_8))
      return
    }
    val bytes = try {
      Base64.decode(datab64, Base64.DEFAULT)
    } catch (e: Exception) {
      sendEvent("onUploadFailed", mapOf("reason" to "decode", "name" to name, "device" to device))
      respond(client, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"bad base64\"}".toByteArray(Charsets.UTF_8))
      return
    }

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
    val used = scanUploadUsed(ctx)
    if (!pro && used >= 50) {
      val msg = "免费版最多接收 50 张（已用 ${used} 张）。升级 Pro 可不限张数（受设备存储限制）。"
      sendEvent("onUploadFailed", mapOf("reason" to "quota", "name" to name, "device" to device, "message" to msg))
      respond(client, 403, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"quota\",\"message\":\"$msg\"}".toByteArray(Charsets.UTF_8))
      println("[CaroQuota] 拒绝上传：$msg")
      return
    }

    val dir = File(ctx.filesDir, "caro-p2p").apply { mkdirs() }
    val safeName = name
      .replace(Regex("\\.[A-Za-z0-9]{1,5}$"), "")
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
      .take(40)
    val stamp = System.currentTimeMillis()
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

    val info = "[CaroUploadServer] 收到照片 ${outFile.name}（${bytes.size} 字节） takenAt=$takenAt lat=$lat lng=$lng"
    println(info)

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

    bumpScanUploadUsed(ctx)

    respond(client, 200, "application/json; charset=utf-8", "{\"ok\":true,\"fileName\":\"${outFile.name}\",\"bytes\":${bytes.size}}".toByteArray(Charsets.UTF_8))
  }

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

  private fun wifiSsid(ctx: Context?): String {
    if (ctx == null) return ""
    return try {
      val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      val info = wm?.connectionInfo ?: return ""
      val raw = info.ssid ?: return ""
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
        if (!iface.isUp || iface.isLoopback) continue
        val name = iface.name.lowercase()
        // 网卡基础分：0=wlan/eth 物理网卡；1=AP/热点；50=其他；90=虚拟/代理（tun/ppp/rmnet）
        val netIf = when {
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
            val sub = when {
              ip.startsWith("192.168.") -> 0
              ip.startsWith("10.") -> 1
              ip.startsWith("172.") -> 30
              else -> 20
            }
            candidates.add(ip to netIf * 100 + sub)
          }
        }
      }
    } catch (e: Exception) {
      println("[CaroUploadServer] 取局域网 IP 失败：${e.message}")
    }
    val pick = candidates.minByOrNull { it.second }?.first
    return pick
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
      respond(client, 200, "image/png", bytes, cacheControl = "public, max-age=86400")
    } catch (e: Exception) {
      println("[CaroUploadServer] 天气图标读取失败：$name（${e.message}）")
      respond(client, 404, "text/plain; charset=utf-8", "not found".toByteArray(Charsets.UTF_8))
    }
  }
}

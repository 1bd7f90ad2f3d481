package expo.modules.carouploadserver

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import expo.modules.kotlin.modules.Module
import java.io.File

class CaroUploadServerModule : Module() {

  private var boundPort: Int = 0
  @Volatile private var manifestVersion: Long = 0L

  @Volatile private var mdnsRetryThread: Thread? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  // NSD 兜底的 listener 句柄 + 是否已注册，停服务时注销
  @Volatile private var nsdActive: Boolean = false
  private var nsdListener: NsdManager.RegistrationListener? = null

  @Volatile private var frameEntries: List<FrameEntry> = emptyList()
  private val frameLock = Any()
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
      when (it) {
        "random", "name", "time" -> frameSort = it
      }
    }
    (options["sz"] as? String)?.let {
      when (it) {
        "s", "m", "l" -> frameSize = it
      }
    }
    // Always returns all settings, not only the ones that changed.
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
    // Digits are checked before parsing, so "+123" or "12 3" fails here. "2400" fails the hour
    // check and "0760" fails the minute check.
    if (raw.length != 4 || !raw.all { it.isDigit() }) return false
    val h = raw.substring(0, 2).toIntOrNull() ?: return false
    val m = raw.substring(2, 4).toIntOrNull() ?: return false
    return h in 0..23 && m in 0..59
  }

  private fun frameQuery(): String = ""

  private fun frameSuffix(): String = ""

  private fun frameDir(ctx: Context): File {
    val file = File(ctx.filesDir, "caro-frame")
    file.mkdirs()
    return file
  }

  private fun frameCount(): Int {
    // Loads the manifest before counting, so the count reflects what is on disk.
    loadFrameManifestFromDiskIfNeeded()
    return synchronized(frameLock) { frameEntries.size }
  }

  private fun frameUrl(): String {
    val port = boundPort
    // A port of 0 or less means the server is not bound, so an empty URL is returned.
    if (port <= 0) return ""
    return "http://caro.local:$port/f"
  }

  private fun frameInfo(): Map<String, Any?> {
    val ip = lanAddress() ?: ""
    val port = boundPort
    // Without a LAN address, the URLs use loopback while "ip" stays empty.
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
        CaroFrameService.start(ctx, frameUrl())
        startMdnsWithRetry(ctx)
        registerNetworkRestart(ctx)
        // NSD is registered only when the responder is still down after the first start attempt.
        // Later retries do not remove it.
        if (!CaroMdnsResponder.isRunning()) startNsdFallback(ctx)
      } else {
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
      // On failure, "enabled" reports the service's actual state rather than the requested one.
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
    // A successful start cancels any pending retry thread.
    if (CaroMdnsResponder.start(ctx) { lanAddress() }) {
      stopMdnsRetry()
      return
    }
    println("[CaroMdns] 首次启动失败（${CaroMdnsResponder.lastError}），开始每 30 秒重试")
    startMdnsRetry(ctx)
  }

  // 后台线程只持有 applicationContext
  private fun startMdnsRetry(ctx: Context) {
    // Only one retry thread runs at a time. A live one makes this call a no-op.
    mdnsRetryThread?.takeIf { it.isAlive }?.let { return }
    val appCtx = ctx.applicationContext
    val t = Thread({
      val maxAttempts = 20
      for (i in 1..maxAttempts) {
        // At most 20 attempts, 30 s apart, which is about 10 minutes. The interrupt from
        // stopMdnsRetry wakes the sleep and ends the loop.
        try { Thread.sleep(30_000) } catch (_: InterruptedException) { break }
        if (!CaroFrameService.running) break  // 服务停了就没意义重试
        if (CaroMdnsResponder.start(appCtx) { lanAddress() }) {
          println("[CaroMdns] 第 $i 次重试成功")
          break
        }
      }
      // The thread clears its own handle, so a later failure can start a new one.
      mdnsRetryThread = null
    }, "caro-mdns-retry")
    t.isDaemon = true
    t.start()
    mdnsRetryThread = t
  }

  private fun stopMdnsRetry() {
    mdnsRetryThread?.let {
      // The handle is cleared before interrupting, so a start that follows this call does not
      // treat the old thread as live.
      mdnsRetryThread = null
      try { it.interrupt() } catch (_: Exception) {}
    }
  }

  // mDNS 起不来时用系统 NSD 注册 _http._tcp 兜底
  private fun startNsdFallback(ctx: Context) {
    // A non-null listener means registration was already requested, so repeat calls are ignored.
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
    val info = NsdServiceInfo().apply {
      serviceName = "Caro iPad"
      serviceType = "_http._tcp."
      port = boundPort
    }
    val listener = object : NsdManager.RegistrationListener {
      override fun onServiceRegistered(si: NsdServiceInfo) {
        // These callbacks arrive asynchronously, so nsdActive may still be false in the map
        // returned right after starting.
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
      // The listener is kept only if registerService did not throw, so a failed attempt can be
      // retried.
      nsdListener = listener
    } catch (e: Exception) {
      println("[CaroNsd] registerService 抛错：${e.message}")
    }
  }

  private fun stopNsdFallback(ctx: Context) {
    val listener = nsdListener ?: return
    // State is reset before unregistering, so a failed unregister still allows a fresh
    // registration later.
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
      override fun onAvailable(network: Network) {
        if (!CaroFrameService.running) return
        // The responder is stopped before restarting, so the address lambda is evaluated again on
        // the new network.
        CaroMdnsResponder.stop()
        startMdnsWithRetry(ctx)
      }
    }
    try {
      cm.registerNetworkCallback(
        NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
        callback
      )
      // The callback is stored only after successful registration, which keeps the early return
      // above accurate.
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
    val ctx = appContext.reactContext ?: return 0
    var deleted = 0
    runCatching {
      // A missing directory yields null and 0 deleted. Subdirectories and files that fail to
      // delete are not counted.
      File(ctx.cacheDir, "frame-thumbs").listFiles()?.forEach { f ->
        if (f.isFile && f.delete()) deleted++
      }
    }
    return deleted
  }
}

/*
 * Keeps a foreground service running so the app can keep supplying the iPad with images while the
 * screen is off, holding a partial wake lock and a high-performance Wi-Fi lock for the service's
 * lifetime. Callers use start and stop in the companion; these launch or stop the service and
 * write an enabled flag to shared preferences, which the boot receiver reads. onCreate takes the
 * locks and posts the foreground notification. Each onStartCommand refreshes the notification text
 * from the URL extra and returns START_STICKY. onDestroy releases the locks and calls
 * CaroMdnsResponder.stop().
 */
package expo.modules.carouploadserver

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * 副屏前台常驻 service。
 *
 *   WakeLock PARTIAL_WAKE_LOCK —— 屏灭后 CPU 保持工作
 *   WifiLock HIGH_PERF —— 屏灭后 Wifi 保持高性能模式
 *   START_STICKY —— 系统 kill 后自动重启 service
 *
 * 用法：
 *   CaroFrameService.start(context, url)
 *   CaroFrameService.stop(context)
 */
class CaroFrameService : Service() {

  companion object {
    private const val CHANNEL_ID = "caro-frame-service"
    private const val NOTIF_ID = 0xCAFE01
    private const val LOCK_TAG = "caro:frame"
    private const val EXTRA_URL = "caro.frame.url"

    /**
     * Volatile because it is written from the caller's thread in start and stop and from the
     * service's callbacks. start sets it to true before the service has actually been created.
     */
    @Volatile
    var running: Boolean = false

    // ── 开机自启记忆 ───────────────────────────────────────
    // "副屏上次是开着的吗"——start() 写 true、stop() 写 false。
    const val PREFS_NAME = "caro-frame-prefs"
    const val KEY_ENABLED = "enabled"

    /** 记住"副屏上次是开着的"（供开机自启检查）。 */
    fun setEnabledFlag(ctx: Context, enabled: Boolean) {
      try {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit().putBoolean(KEY_ENABLED, enabled).apply()
      } catch (t: Exception) {
        println("[CaroFrameService] 记录开关状态失败：${t.message}")
      }
    }

    /** 读"副屏上次是否开着"。 */
    fun wasEnabled(ctx: Context): Boolean = try {
      // Returns false when the key was never written or the prefs cannot be read.
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)
    } catch (_: Exception) { false }

    fun start(ctx: Context, url: String) {
      val intent = Intent(ctx, CaroFrameService::class.java)
        .putExtra(EXTRA_URL, url)
      // On API 26 and up, the service must call startForeground soon after this; onCreate does so
      // with the generic notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ctx.startForegroundService(intent)
      } else {
        ctx.startService(intent)
      }
      // The running flag and the prefs flag are set right away, without waiting for the service to
      // start.
      running = true
      setEnabledFlag(ctx, true)
    }

    fun stop(ctx: Context) {
      try { ctx.stopService(Intent(ctx, CaroFrameService::class.java)) } catch (t: Exception) {
        println("[CaroFrameService] stopService 失败：${t.message}")
      }
      running = false
      setEnabledFlag(ctx, false)
    }
  }

  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = true
    acquireLocks()
    ensureChannel()
    // Posted with an empty URL, so it shows the scan prompt until onStartCommand supplies one. The
    // same NOTIF_ID lets later notify calls replace this notification.
    startForeground(NOTIF_ID, buildNotification(""))
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    running = true
    markEnabled(true)
    // A START_STICKY restart (null intent) or the boot receiver's intent carries no URL extra, so
    // the notification keeps its current text.
    val url = intent?.getStringExtra(EXTRA_URL) ?: ""
    if (url.isNotEmpty()) updateNotification(url)
    // ★ START_STICKY —— 系统 kill service 后自动重启
    return START_STICKY
  }

  override fun onDestroy() {
    releaseLocks()
    running = false
    // 注销 mDNS 广播
    CaroMdnsResponder.stop()
    // With true, stopForeground also removes the ongoing notification.
    try { stopForeground(true) } catch (t: Exception) {
      println("[CaroFrameService] stopForeground 失败：${t.message}")
    }
    super.onDestroy()
  }

  /** 把"副屏现在在跑"记到 prefs flag，供开机自启时读出"要不要拉服务"。 */
  private fun markEnabled(on: Boolean) {
    try {
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_ENABLED, on).apply()
    } catch (t: Exception) {
      println("[CaroFrameService] 记录开启状态失败：${t.message}")
    }
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    try {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Channel settings cannot be changed after creation, so an existing channel is reused as it
      // is.
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Caro 副屏运行中",
        NotificationManager.IMPORTANCE_LOW
      )
      channel.description = "熄屏后继续给 iPad 供图"
      channel.setShowBadge(false)
      channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      nm.createNotificationChannel(channel)
    } catch (t: Exception) {
      println("[CaroFrameService] 创建通知渠道失败：${t.message}")
    }
  }

  /**
   * ★ 只刷新**常驻通知文字**，不碰 mDNS。
   */
  private fun updateNotification(url: String) {
    try {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.notify(NOTIF_ID, buildNotification(url))
    } catch (t: Exception) {
      println("[CaroFrameService] 更新通知失败：${t.message}")
    }
  }

  private fun buildNotification(url: String): Notification {
    // For example, url "x" gives "iPad 打开 x", while an empty url gives the scan prompt.
    val text = if (url.isEmpty()) "iPad 用 Safari 扫码即可打开副屏" else "iPad 打开 $url"
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
    }
    builder.setContentTitle("Caro 副屏运行中")
      .setContentText(text)
      .setOngoing(true)
      .setShowWhen(false)
      .setSmallIcon(smallIcon())
    contentIntent()?.let { builder.setContentIntent(it) }
    return builder.build()
  }

  /** ★ 用 app 启动图标当小图标；拿不到时退回系统同步图标。 */
  private fun smallIcon(): Int {
    val appIcon = try { applicationInfo.icon } catch (_: Exception) { 0 }
    // applicationInfo.icon is 0 when no icon is set; in that case, or on an exception, the system
    // sync icon is used.
    return if (appIcon != 0) appIcon else android.R.drawable.stat_notify_sync
  }

  /** ★ 通知点击 → 打开 Caro app。拿不到启动意图返回 null（不设点击动作也不崩）。 */
  private fun contentIntent(): PendingIntent? {
    return try {
      val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
      // FLAG_IMMUTABLE is required for PendingIntents on API 31 and up. FLAG_UPDATE_CURRENT
      // refreshes an existing intent with request code 0.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      PendingIntent.getActivity(this, 0, launch, flags)
    } catch (t: Exception) {
      println("[CaroFrameService] 生成通知点击意图失败：${t.message}")
      null
    }
  }

  // ── 防掉线：WakeLock + WifiLock ─────────────────────
  @SuppressLint("WakelockTimeout")
  private fun acquireLocks() {
    // WifiLock
    try {
      // The null checks stop a repeat call from creating another lock. Because the locks are not
      // reference-counted, one release frees each of them.
      if (wifiLock == null) {
        @Suppress("DEPRECATION")
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_TAG)
        lock?.setReferenceCounted(false)
        lock?.acquire()
        wifiLock = lock
      }
    } catch (t: Exception) {
      println("[CaroFrameService] WifiLock 获取失败（继续跑，只是可能更省电）：${t.message}")
    }
    // WakeLock
    try {
      if (wakeLock == null) {
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val lock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG)
        lock?.setReferenceCounted(false)
        // Acquired with no timeout, so it is held until releaseLocks runs in onDestroy.
        lock?.acquire()
        wakeLock = lock
      }
    } catch (t: Exception) {
      println("[CaroFrameService] WakeLock 获取失败：${t.message}")
    }
  }

  private fun releaseLocks() {
    // Each lock is released only while it is held, and failures are logged. The fields are then
    // nulled so a later acquireLocks would create fresh locks.
    try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (t: Exception) { println("[CaroFrameService] 释放 WakeLock 失败：${t.message}") }
    wakeLock = null
    try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (t: Exception) { println("[CaroFrameService] 释放 WifiLock 失败：${t.message}") }
    wifiLock = null
  }
}

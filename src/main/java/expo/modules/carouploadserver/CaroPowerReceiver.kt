/*
 * Responds to charger plug-in and unplug broadcasts. On plug-in it reads the power_launch flag
 * from the shared prefs and, when the flag is set, starts the app's MainActivity. If that launch
 * throws, or is judged to have been silently blocked, it posts a high-importance notification
 * whose full-screen intent carries the same launch intent. On unplug it reads power_off_action;
 * unless that value is "nothing", it passes it to onPowerEvent and, for "home" with the app in the
 * foreground, opens the home screen. The module that exposes this feature to JS sets the
 * companion's volatile appForeground and onPowerEvent.
 */
package expo.modules.carouploadserver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/**
 * 通电自启：监听系统 ACTION_POWER_CONNECTED（插上充电器）/ ACTION_POWER_DISCONNECTED（断电）广播。
 *
 * - 开关持久化到 caro-frame-prefs（key=power_launch）；
 * - 通电时 context.startActivity + (NEW_TASK | SINGLE_TOP) 拉起 MainActivity，
 *   被拒时改发带 fullScreenIntent 的「打开相框」通知；
 * - 断电时按 caro-frame-prefs 中的 power_off_action 处理（默认 home）。
 */
class CaroPowerReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action == Intent.ACTION_POWER_DISCONNECTED) {
      handlePowerOff(context)
      return
    }
    if (intent?.action != Intent.ACTION_POWER_CONNECTED) return

    // A failure while opening prefs leaves prefs null, and a failure while reading turns enabled
    // false, so a broken prefs store skips the launch and does not crash the receiver.
    val prefs = try {
      context.getSharedPreferences(CaroFrameService.PREFS_NAME, Context.MODE_PRIVATE)
    } catch (_: Exception) {
      null
    }
    val enabled = try {
      prefs?.getBoolean(KEY_POWER_LAUNCH, false) == true
    } catch (_: Exception) {
      false
    }
    if (!enabled) {
      println("[CaroPower] 通电自启未开启，忽略")
      return
    }

    println("[CaroPower] 检测到充电接入，尝试拉起 MainActivity")

    // startActivity is attempted whether or not the overlay permission is granted. Without it,
    // Android 10+ drops a launch from the background silently, so that case is treated as refused.
    val hasOverlay = Settings.canDrawOverlays(context)
    println("[CaroPower] overlay 权限=$hasOverlay")

    val launch = Intent(context, mainActivityClass(context)).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      // The same intent is reused for the notification fallback, so the EXTRA_FROM_POWER marker
      // reaches MainActivity whichever path opens it.
      putExtra(EXTRA_FROM_POWER, true)
    }

    // 尝试直接 startActivity（无 overlay 权限的后台在 Android 10+ 会被系统静默拦截、不抛异常，按被拒处理改发通知）
    try {
      context.startActivity(launch)
      // Throwing here sends a launch judged blocked into the same catch as a real rejection, so
      // both end in the notification; when appForeground is true the launch is counted as
      // successful.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasOverlay && !appForeground) {
        throw IllegalStateException("后台启动被系统静默拦截")
      }
      println("[CaroPower] startActivity 成功")
    } catch (e: Exception) {
      println("[CaroPower] startActivity 被拒：${e.javaClass.simpleName} ${e.message}")
      if (!hasOverlay) {
        println("[CaroPower] 无 overlay 权限，改走全屏通知")
      }
      // 兜底：发带 fullScreenIntent 的全屏通知
      try {
        postFullScreenNotification(context, launch)
      } catch (e2: Exception) {
        println("[CaroPower] 通电拉起失败：${e2.javaClass.simpleName} ${e2.message}")
      }
    }
  }

  private fun handlePowerOff(context: Context) {
    val prefs = context.getSharedPreferences(CaroFrameService.PREFS_NAME, Context.MODE_PRIVATE)
    // A missing key and a failed read both fall back to "home".
    val action = try {
      prefs.getString(KEY_POWER_OFF_ACTION, "home") ?: "home"
    } catch (_: Exception) {
      "home"
    }
    // The foreground flag is read once, so the log line and the home decision below see the same
    // value.
    val foreground = appForeground
    println("[CaroPower] 检测到断电 action=$action foreground=$foreground")
    if (action == "nothing") return

    // 通知 JS 层断电事件
    onPowerEvent?.invoke(action)

    // App 在前台时退回桌面
    if (action == "home" && foreground) {
      try {
        val intent = Intent(Intent.ACTION_MAIN).apply {
          addCategory(Intent.CATEGORY_HOME)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        println("[CaroPower] 已退到桌面")
      } catch (e: Exception) {
        println("[CaroPower] 退桌面失败：${e.javaClass.simpleName} ${e.message}")
      }
    }
  }

  private fun mainActivityClass(context: Context): Class<*> {
    // 按当前包名取主 Activity 类
    return Class.forName("${context.packageName}.MainActivity")
  }

  private fun postFullScreenNotification(context: Context, launch: Intent) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is created only when absent, so its name, description and importance stay as
      // they were at first creation.
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        val ch = NotificationChannel(
          CHANNEL_ID,
          "通电自启",
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          description = "插上充电器时自动打开相框"
          setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
      }
    }

    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    // Request codes 1 and 2 keep the tap intent and the full-screen intent as separate
    // PendingIntents although they wrap the same Intent; FLAG_UPDATE_CURRENT refreshes their
    // extras on every post.
    val pendingLaunch = PendingIntent.getActivity(context, 1, launch, flags)
    val pendingFullScreen = PendingIntent.getActivity(context, 2, launch, flags)

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context)
    }
      .setSmallIcon(android.R.drawable.ic_menu_camera)
      .setContentTitle("悦影集 Caro")
      .setContentText("已通电，轻触打开相框")
      .setContentIntent(pendingLaunch)
      .setFullScreenIntent(pendingFullScreen, true)
      .setAutoCancel(true)
      .setOngoing(false)

    // With a fixed NOTIF_ID, a second plug-in replaces the earlier notification instead of adding
    // another.
    nm.notify(NOTIF_ID, builder.build())
    println("[CaroPower] 已发全屏通知（fullScreenIntent）")
  }

  companion object {
    private const val NOTIF_ID = 0xCAFE02
    private const val CHANNEL_ID = "caro-power-launch"
    private const val EXTRA_FROM_POWER = "caro.fromPower"

    /**
     * The module writes KEY_POWER_OFF_ACTION through setPowerOffAction, so renaming either key
     * would lose values already stored.
     */
    const val KEY_POWER_LAUNCH = "power_launch"
    const val KEY_POWER_OFF_ACTION = "power_off_action"

    /** 保存通电自启开关到 caro-frame-prefs */
    fun setEnabled(ctx: Context, enabled: Boolean) {
      // Errors are logged and swallowed, so the JS caller gets no signal when the switch was not
      // saved.
      try {
        val prefs = ctx.getSharedPreferences(CaroFrameService.PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_POWER_LAUNCH, enabled).apply()
      } catch (e: Exception) {
        println("[CaroPower] 保存开关失败：${e.message}")
      }
    }

    /** App 前台标志——供断电时决定是否主动退桌面 */
    @Volatile var appForeground: Boolean = false

    /** 断电时回调，参数为断电动作 */
    @Volatile var onPowerEvent: ((String) -> Unit)? = null
  }
}

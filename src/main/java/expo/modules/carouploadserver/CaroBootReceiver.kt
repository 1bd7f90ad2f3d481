/*
 * After boot, restarts CaroFrameService only if its prefs flag says it was on last time. It uses a
 * foreground start on API 26 and up.
 */
package expo.modules.carouploadserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 开机完成后，若上次"开始副屏"是开着的（SharedPreferences flag），
 * 自动拉起前台服务 CaroFrameService。
 */
class CaroBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
    if (!CaroFrameService.wasEnabled(context)) {
      println("[CaroBoot] 上次副屏没开着，不恢复")
      return
    }
    // Any failure to start the service is logged and swallowed, so it does not escape onReceive.
    try {
      val svc = Intent(context, CaroFrameService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(svc)
      } else {
        context.startService(svc)
      }
      println("[CaroBoot] 已按上次状态恢复副屏前台服务")
    } catch (t: Exception) {
      println("[CaroBoot] 恢复前台服务失败（忽略）：${t.message}")
    }
  }
}

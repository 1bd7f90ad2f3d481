/*
 * Checks the frame's Android side. Enabling the frame starts CaroFrameService with its URL, and
 * the service posts an ongoing notification, holds a wake lock and answers A queries for
 * caro.local and c.local on port 5353. Disabling stops it and saves the off state. Further tests
 * cover: restoring the frame after boot only when the saved flag is on; launching on charger
 * connect and going home on disconnect; and refusing licence codes that are not signed. Broadcasts
 * run by idling the main looper, and every test closes the app afterwards.
 */
package expo.modules.carouploadserver

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import com.dalnomex.caro.MainActivity
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Run inside ../shared/netns-run.sh: wlan0 is 192.168.77.2 there. */
@RunWith(RobolectricTestRunner::class)
class FrameServiceTest {
  private val app = CaroTestApp()
  private val shadowApp = shadowOf(app.context)
  /**
   * The frame's saved state lives here. The boot test writes the enabled flag directly, and the
   * service test reads it back after disabling.
   */
  private val prefs = app.context.getSharedPreferences("caro-frame-prefs", Context.MODE_PRIVATE)

  @After
  fun tearDown() = app.close()

  private fun broadcast(action: String) {
    app.context.sendBroadcast(Intent(action))
    // Under Robolectric, sendBroadcast only queues delivery. Idling the main looper runs the
    // receivers before the next assertion.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun labels(name: String) = java.io.ByteArrayOutputStream().apply {
    // Encodes a DNS name as length-prefixed labels ending in a zero byte. For example, caro.local
    // becomes 4 caro 5 local 0, which is 12 bytes.
    for (label in name.split(".")) { write(label.length); write(label.toByteArray()) }
    write(0)
  }.toByteArray()

  /** Sends a DNS query with ID 0x1234 from an ephemeral port to the responder; its reply, or null. */
  private fun query(vararg questions: ByteArray): ByteArray? = DatagramSocket().use { socket ->
    val q = byteArrayOf(0x12, 0x34, 0, 0, 0, questions.size.toByte(), 0, 0, 0, 0, 0, 0) + questions.reduce(ByteArray::plus)
    socket.soTimeout = 1500
    socket.send(DatagramPacket(q, q.size, InetAddress.getByName("192.168.77.2"), 5353))
    val reply = DatagramPacket(ByteArray(512), 512)
    // A timeout is how a name the responder does not answer shows up.
    try { socket.receive(reply) } catch (e: SocketTimeoutException) { return null }
    reply.data.copyOf(reply.length)
  }

  /** The address that an A query for [name] gets back, or null. */
  private fun queryA(name: String): String? =
    query(labels(name) + byteArrayOf(0, 1, 0, 1))?.let { InetAddress.getByAddress(it.copyOfRange(it.size - 4, it.size)).hostAddress }

  @Test
  fun frameServiceNotificationMdnsAndStop() {
    val port = app.startServer()
    assertEquals(true, app.call("setFrameEnabled", true)["enabled"])
    // Robolectric records started services instead of running them. The intent is therefore read
    // back here, and the service is built from it by hand.
    val started = shadowApp.nextStartedService
    assertEquals(CaroFrameService::class.java.name, started.component!!.className)
    assertEquals("http://caro.local:$port/f", started.getStringExtra("caro.frame.url"))

    // Runs onCreate and then onStartCommand with the recorded intent. That posts the notification
    // and takes the wake lock checked below.
    val service = Robolectric.buildService(CaroFrameService::class.java, started).create().startCommand(0, 1).get()
    val notification = shadowOf(app.context.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("iPad 打开 http://caro.local:$port/f", notification.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

    val info = app.call("frameInfo")
    assertEquals(true, info["enabled"])
    assertEquals(true, info["mdns"])
    // ipUrl carries wlan0's address, while the intent and the notification carry the caro.local
    // name.
    assertEquals("http://192.168.77.2:$port/f", info["ipUrl"])
    assertEquals("192.168.77.2", queryA("caro.local"))
    assertEquals("192.168.77.2", queryA("c.local"))
    assertNull(queryA("other.local"))
    // All three queries are counted, the unanswered one included, so mdnsQueries is 3.
    assertEquals(3L, (app.call("frameDiag")["mdnsQueries"] as Number).toLong())
    // a one-shot resolver gets its ID back, and a question name compressed into the one before is spelled out
    val reply = query(labels("c.local") + byteArrayOf(0, 28, 0, 1), byteArrayOf(4) + "caro".toByteArray() + byteArrayOf(0xC0.toByte(), 14, 0, 1, 0, 1))!!
    assertEquals(listOf<Byte>(0x12, 0x34), reply.take(2))
    // The second question is 4 caro, then pointer 0xC0 14. Offset 14 is 12 header bytes plus 1 and
    // 'c', so it lands on the local label and the name is caro.local. Right after the reply's
    // header, bytes 12 to 24 hold that name written out in full.
    assertEquals(labels("caro.local").toList(), reply.copyOfRange(12, 24).toList())

    app.call("setFrameEnabled", false)
    // Disabling records a stop of the service, turns the responder off and writes enabled=false.
    assertEquals(CaroFrameService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    assertEquals(false, app.call("frameInfo")["mdns"])
    assertFalse(prefs.getBoolean("enabled", true))
    // The service was built by hand, so its onDestroy is called directly; the wake lock is
    // released there.
    service.onDestroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun bootRestoresTheFrameOnlyIfItWasOn() {
    // With no saved flag, the boot receiver starts no service.
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    assertNull(shadowApp.nextStartedService)
    // commit() writes at once, so the next boot broadcast sees the flag.
    prefs.edit().putBoolean("enabled", true).commit()
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    assertEquals(CaroFrameService::class.java.name, shadowApp.nextStartedService.component!!.className)
  }

  @Test
  fun chargerLaunchesAndUnpluggingGoesHome() {
    broadcast(Intent.ACTION_POWER_CONNECTED)
    // Power launch is off until setPowerLaunch, so the first connect starts nothing.
    assertNull(shadowApp.nextStartedActivity)
    app.caro.call("setPowerLaunch", true)
    broadcast(Intent.ACTION_POWER_CONNECTED)
    val launch = shadowApp.nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // While the activity is in the foreground, the launch carries caro.fromPower and no
    // notification is posted.
    assertTrue(launch.getBooleanExtra("caro.fromPower", false))
    val notifications = shadowOf(app.context.getSystemService(android.app.NotificationManager::class.java))
    assertTrue(notifications.allNotifications.isEmpty())

    broadcast(Intent.ACTION_POWER_DISCONNECTED)
    // With the default off action, a disconnect emits a home event and starts the home activity.
    assertEquals(listOf(mapOf("action" to "home")), app.events("onPowerEvent"))
    assertTrue(shadowApp.nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

    app.caro.call("setPowerOffAction", "nothing")
    broadcast(Intent.ACTION_POWER_DISCONNECTED)
    // With the off action set to nothing, a disconnect adds no event and starts no activity, so
    // the count stays at 1.
    assertEquals(1, app.events("onPowerEvent").size)
    assertNull(shadowApp.nextStartedActivity)

    // in the background Android 10+ drops the launch without a word, so the full-screen notification is posted
    app.activity.pause().stop()
    broadcast(Intent.ACTION_POWER_CONNECTED)
    assertEquals("已通电，轻触打开相框", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun licenceStaysFreeAndRefusesWhatIsNotSigned() {
    val info = app.call("licenseInfo")
    assertEquals("free", info["tier"])
    // Without a licence file, the tier is free, mid is 16 uppercase hex digits and the error holds
    // the not-activated message.
    assertTrue((info["mid"] as String).matches(Regex("[0-9A-F]{16}")))
    assertTrue((info["error"] as String).startsWith("未激活"))

    val mid = info["mid"]
    val unsigned = """{"v":1,"mid":"$mid","tier":"pro","exp":"never","issued":"2026-01-01"}"""
    val forged = unsigned.dropLast(1) + ""","sig":"MEUCIQDx8vN0Yw8pZ3Jt5d2bq4s9h1k7LQ=="}"""
    // Each code fails at a different check: text that is not JSON, JSON without sig, and a sig
    // that does not verify. Every save leaves the tier free.
    val reasons = listOf("not json" to "授权码不是合法 JSON", unsigned to "授权码缺少 sig 字段", forged to "签名无效")
    for ((code, reason) in reasons) {
      val saved = app.call("saveLicense", code)
      assertEquals("free", saved["tier"])
      assertTrue(saved["error"] as String, (saved["error"] as String).startsWith(reason))
    }
    val file = File(app.context.filesDir, "caro-license/license.json")
    // No refused code is written to disk.
    assertFalse(file.exists())

    // a licence file put there by hand is still checked
    file.writeText(forged)
    assertTrue((app.call("licenseInfo")["error"] as String).startsWith("签名无效"))
    // clearLicense answers true and deletes the file.
    assertEquals(true, app.caro.call("clearLicense"))
    assertFalse(file.exists())
  }
}

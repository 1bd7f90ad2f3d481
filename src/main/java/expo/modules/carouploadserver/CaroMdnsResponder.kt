/*
 * Answers mDNS A and ANY questions for a fixed set of .local names with the device's current IPv4
 * address. The companion's start() stops any earlier instance and builds a responder. begin() then
 * acquires a Wi-Fi multicast lock, binds UDP 5353, joins the multicast group on a chosen
 * interface, and spawns a daemon thread running loop(). Each datagram goes to handleQuery, which
 * parses questions with readName and u16, builds replies with buildAnswer and sends them through
 * sendReply. stop() clears the volatile active flag and closes the socket to end the thread, while
 * companion counters and query samples persist across restarts.
 */
package expo.modules.carouploadserver

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.DatagramSocketImpl
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlin.text.Charsets

/**
 * 最小 mDNS 应答器。
 *
 * 目的：让 `caro.local` / `c.local` 两个短地址可解析。
 *
 * 设计：
 * - 绑定 UDP 5353 加入 mDNS 多播组 224.0.0.251；
 * - 监听 A/ANY 查询，只要查询名在已知集合里，就应答一条 A 记录指向本机 IP；
 * - 应答单播回查询方；查询不是从 5353 发出时，另外多播一份到 5353；
 * - 不做 SRV/TXT；
 * - 应答用压缩指针 0xC00C 指向请求里的名字偏移 12，节省字节。
 *
 * 启动失败全部在 start() 里捕获并返回 false，不向外抛。
 */
internal class CaroMdnsResponder private constructor(
  private val ipProvider: () -> String?,
) {
  /**
   * Stored right after a successful bind, so cleanupAfterFailure can close it if interface lookup
   * or joinGroup fails later. If bind itself fails, the socket is closed locally and this stays
   * null.
   */
  private var socket: DatagramSocket? = null
  private var thread: Thread? = null
  /**
   * Written by start/stop on the caller's thread and read by the receive thread, hence volatile.
   */
  @Volatile private var active = false

  // 多播锁：不持有时 Wi-Fi 可能过滤掉入站多播包，接收循环就收不到查询。
  private var multicastLock: WifiManager.MulticastLock? = null

  /**
   * Steps run in a fixed order: lock, bind, join, then thread. Any failure throws and leaves the
   * lock and socket fields set so the caller's cleanup can release them.
   */
  private fun begin(ctx: Context) {
    // 先申请 MulticastLock。拿不到/拿不住 -> 立即抛，
    // caller 会调用 cleanupAfterFailure 释放（释放侧会判空，安全）。
    val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val lock = try {
      wifi?.createMulticastLock(LOCK_TAG)
    } catch (e: Exception) {
      throw IllegalStateException("MulticastLock 申请失败：${e.message}", e)
    } ?: throw IllegalStateException("MulticastLock 申请失败：拿不到 WifiManager")
    // With reference counting off, the single release() in releaseLock drops the lock however many
    // times it was acquired.
    lock.setReferenceCounted(false)
    try {
      lock.acquire()
    } catch (e: Exception) {
      throw IllegalStateException("MulticastLock 申请失败：${e.message}", e)
    }
    multicastLock = lock

    val group = InetAddress.getByName(GROUP_ADDRESS)
    // Passing null creates an unbound socket, so the reuse options below can be set before bind,
    // where SO_REUSEADDR must be applied to have effect.
    val ds = MulticastSocket(null)
    ds.broadcast = true
    tryEnableReuse(ds)
    // 先 bind 再 joinGroup。
    try {
      ds.bind(InetSocketAddress(PORT))
    } catch (e: Exception) {
      ds.close()
      throw IllegalStateException("bind $PORT 失败：${e.message ?: e.javaClass.simpleName}", e)
    }
    // The one-second timeout makes receive() return periodically so loop() re-checks active.
    ds.soTimeout = 1000
    // A multicast TTL of 1 keeps the group copies on the local link.
    ds.timeToLive = 1
    socket = ds

    val iface = resolveInterface()
      ?: throw IllegalStateException("无可用网络：没有支持多播的网卡")
    try {
      ds.joinGroup(InetSocketAddress(group, PORT), iface)
    } catch (e: Exception) {
      throw IllegalStateException("加入多播组失败：${e.message ?: e.javaClass.simpleName}", e)
    }

    active = true
    // As a daemon thread, it does not keep the process alive on its own.
    thread = Thread({ loop(ds, group) }, "caro-mdns").apply {
      isDaemon = true
      start()
    }
  }

  /**
   * 尽量开启 SO_REUSEADDR / SO_REUSEPORT，便于与其它 mDNS 实例共用端口。
   * 不可用时只打日志，不影响启动。
   */
  private fun tryEnableReuse(ds: MulticastSocket) {
    try {
      ds.reuseAddress = true
    } catch (e: Exception) {
      println("[CaroMdns] SO_REUSEADDR 失败：${e.message}")
    }
    try {
      // 通过反射取 SocketOptions.SO_REUSEPORT，并设到 DatagramSocket 内部的 impl 上。
      val soReusePort = Class.forName("java.net.SocketOptions")
        .getField("SO_REUSEPORT")
        .getInt(null)
      // Reads the private impl field reflectively. A missing field, denied access or unsupported
      // option all land in the Throwable catch and are only logged.
      val impl = DatagramSocket::class.java.getDeclaredField("impl")
        .apply { isAccessible = true }
        .get(ds) as? DatagramSocketImpl
      if (impl != null) {
        impl.setOption(soReusePort, true)
        println("[CaroMdns] SO_REUSEPORT 已开启")
      }
    } catch (e: Throwable) {
      println("[CaroMdns] SO_REUSEPORT 不可用（不影响 IP 版）：${e.javaClass.simpleName}")
    }
  }

  /**
   * Unlike cleanupAfterFailure, this also waits for the receive thread. Closing the socket first
   * unblocks receive() so the bounded join normally returns early.
   */
  private fun end() {
    active = false
    try { socket?.close() } catch (_: Exception) {}
    socket = null
    try { thread?.join(500) } catch (_: Exception) {}
    thread = null
    releaseLock()
  }

  /** 启动失败路径兜底：关 socket + 释放多播锁。 */
  private fun cleanupAfterFailure() {
    active = false
    try { socket?.close() } catch (_: Exception) {}
    socket = null
    releaseLock()
  }

  private fun releaseLock() {
    try {
      // Checking isHeld avoids calling release() on a lock that was never acquired.
      if (multicastLock?.isHeld == true) multicastLock?.release()
    } catch (e: Exception) {
      println("[CaroMdns] 释放 MulticastLock 失败：${e.message}")
    }
    multicastLock = null
  }

  /**
   * 选出用于加入多播组的本机网络接口：优先匹配 [ipProvider] 那个 IP 所在的接口。
   * 找不到或不支持多播就退化到“第一个已启用、非回环、支持多播的接口”。
   */
  private fun resolveInterface(): NetworkInterface? {
    val myIp = ipProvider()
    if (myIp != null && myIp.isNotEmpty()) {
      val viaIp = try {
        NetworkInterface.getByInetAddress(InetAddress.getByName(myIp))
      } catch (_: Exception) {
        null
      }
      if (viaIp != null && viaIp.supportsMulticast()) {
        return viaIp
      }
    }
    return try {
      NetworkInterface.getNetworkInterfaces()
        ?.toList()
        ?.firstOrNull { it.isUp && !it.isLoopback && it.supportsMulticast() }
    } catch (_: Exception) {
      null
    }
  }

  private fun loop(ds: DatagramSocket, group: InetAddress) {
    // The buffer is reused for every packet. This works because handleQuery finishes reading
    // pkt.data before the next receive overwrites it.
    val buf = ByteArray(1500)
    while (active) {
      val pkt = DatagramPacket(buf, buf.size)
      try {
        ds.receive(pkt)
      } catch (_: SocketTimeoutException) {
        continue
      } catch (e: Exception) {
        if (active) println("[CaroMdns] 接收失败：${e.message}")
        break
      }
      // A malformed packet is logged and skipped without stopping the loop.
      try { handleQuery(ds, group, pkt) } catch (e: Exception) {
        println("[CaroMdns] 处理查询失败：${e.message}")
      }
    }
  }

  private fun handleQuery(ds: DatagramSocket, group: InetAddress, pkt: DatagramPacket) {
    val buf = pkt.data
    val len = pkt.length
    if (len < 12) return
    // DNS 头：|ID(2)| Flags(2)| QDCOUNT(2)| ANCOUNT| NSCOUNT| ARCOUNT|
    if ((u16(buf, 2) and 0x8000) != 0) return // QR=1 是响应，跳过
    val qd = u16(buf, 4)
    // Capping QDCOUNT at 16 bounds the work done for any single packet.
    if (qd <= 0 || qd > 16) return

    // Counts packets that pass the header checks, including ones later dropped for lack of an IPv4
    // address.
    queryCount++
    val ipStr = ipProvider()
    val ip = parseIpv4(ipStr ?: "")
    if (ip == null) {
      recordQuerySample("(本机 IPv4 不可用: ${ipStr ?: "null"})")
      println("[CaroMdns] 收到查询但没有可用 IPv4（${ipStr ?: "null"}），无法应答")
      return
    }

    var off = 12
    var questionsScanned = 0
    var replies = 0
    while (questionsScanned < qd) {
      // 问题区被截断或无法解析时直接放弃，不打汇总日志
      if (off + 5 > len) return
      val nameRead = readName(buf, off, len) ?: return
      val qNameOffset = off
      off = nameRead.next
      if (off + 4 > len) return
      val qType = u16(buf, off)
      val qClass = u16(buf, off + 2)
      off += 4
      questionsScanned++

      val normalized = normalizeQName(nameRead.name)
      val typeOk = qType == 1 /* A */ || qType == 255 /* ANY */
      // Masking with 0x7FFF drops the unicast-response bit, so both class 0x0001 and 0x8001 count
      // as IN.
      val isHit = normalized in ANSWER_NAMES && typeOk && (qClass and 0x7FFF) == 1
      val typeLabel = typeName(qType)
      val classLabel = if ((qClass and 0x8000) != 0) "QU" else "IN"
      recordQuerySample("$normalized/$typeLabel/$classLabel${if (isHit) "→命中" else "→跳过"}")
      println("[CaroMdns] query name=$normalized type=$qType class=$qClass hit=$isHit")

      if (isHit) {
        matchedCount++
        // 应答 RR Name 用压缩指针指向请求 QNAME（偏移 12 起），省掉重复拷贝。
        // QNAME 里带压缩指针时（长度不等于逐标签写出的 name.length + 2）按标签重新写出：指针在应答包里会指到别处
        val qName = buf.copyOfRange(qNameOffset, off - 4)
        // A plain name such as "caro.local" (10 chars) occupies 1+4+1+5+1 = 12 bytes, which is
        // length + 2, and is copied as is. A name containing a pointer is rebuilt from its
        // lowercased labels. The original QTYPE and QCLASS bytes are appended in both cases.
        val question = (if (qName.size == nameRead.name.length + 2) qName else nameRead.name.split('.').fold(ByteArray(0)) { acc, label ->
          acc + label.length.toByte() + label.toByteArray(Charsets.ISO_8859_1)
        } + 0.toByte()) + buf.copyOfRange(off - 4, off)
        // QCLASS 置为 IN=1，去掉 QU 位
        question[question.size - 2] = 0
        question[question.size - 1] = 1
        val reply = buildAnswer(question, ip)
        answerCount++
        println("[CaroMdns] answer name=$normalized -> ${ipStr ?: "?"} (query from ${pkt.address?.hostAddress}:${pkt.port})")
        // 一次性解析器（不从 5353 发出）只认回显了查询 ID 的单播应答；多播那份保持 ID=0
        val unicastReply = if (pkt.port != PORT) reply.copyOf().also { it[0] = buf[0]; it[1] = buf[1] } else reply
        // Only successful unicast sends are counted here; the result of the multicast send is
        // ignored.
        if (sendReply(ds, unicastReply, pkt.address, pkt.port)) replies++
        // 查询不是从 5353 发出时，另外多播一份给其它监听者
        if (pkt.port != PORT) sendReply(ds, reply, group, PORT)
      }
    }
    if (replies > 0) println("[CaroMdns] 已应答 A 记录 ×$replies（→ 来自 ${pkt.address?.hostAddress}）")
  }

  private fun sendReply(ds: DatagramSocket, reply: ByteArray, host: InetAddress?, port: Int): Boolean {
    // A missing address returns false without counting as a send failure.
    if (host == null) return false
    return try {
      ds.send(DatagramPacket(reply, reply.size, host, port))
      true
    } catch (e: Exception) {
      sendFailures++
      println("[CaroMdns] 应答发送失败（→ $host:$port）：${e.message}")
      false
    }
  }

  /** 去掉末尾点、小写——用于名字比对。 */
  private fun normalizeQName(raw: String): String {
    // For example, " Caro.Local. " becomes "caro.local".
    var s = raw.trim()
    while (s.endsWith(".")) s = s.dropLast(1)
    return s.lowercase()
  }

  private fun typeName(t: Int): String =
    when (t) {
      1 -> "A"; 28 -> "AAAA"; 12 -> "PTR"; 33 -> "SRV"; 16 -> "TXT"; 255 -> "ANY"
      else -> "T$t"
    }

  /** 拼装单条 A 应答。question 是拷贝（已把 QCLASS 改成 class IN）。 */
  private fun buildAnswer(question: ByteArray, ip: ByteArray): ByteArray {
    // The fixed 12 bytes in the middle are the 2-byte name pointer, type, class, 4-byte TTL and
    // RDLENGTH. For "caro.local", the question is 12+4 = 16 bytes, giving 12+16+12+4 = 44 bytes in
    // total.
    val total = 12 + question.size + 12 + ip.size
    val out = ByteArray(total)
    // Header: ID=0, Flags=0x8400(响应+AA), QD=1, AN=1, NS=0, AR=0
    out[2] = 0x84.toByte()
    out[5] = 0x01 // QDCOUNT = 1
    out[7] = 0x01 // ANCOUNT = 1
    var p = 12
    System.arraycopy(question, 0, out, p, question.size)
    p += question.size
    // Answer：压缩指针 0xC00C（高字节 0xC0 + 低字节 0x0C → 指向前 12 字节的 header 后）;
    // 这里 question 紧跟在 header 之后，所以名字在偏移 12
    out[p++] = 0xC0.toByte(); out[p++] = 0x0C
    out[p++] = 0x00; out[p++] = 0x01                    // TYPE=A
    out[p++] = 0x00; out[p++] = 0x01                    // CLASS=IN (cache-flush 位 0)
    // Only the low TTL byte is written, which holds the value because 120 fits in one byte.
    out[p++] = 0x00; out[p++] = 0x00; out[p++] = 0x00; out[p++] = TTL_SECONDS.toByte() // TTL
    out[p++] = 0x00; out[p++] = 0x04                    // RDLENGTH=4
    System.arraycopy(ip, 0, out, p, ip.size)
    return out
  }

  /**
   * Follows compression pointers and returns the lowercased dotted name. It also returns the
   * offset just past the name as it sits in the question, which is after the first pointer if one
   * was followed. For 04 caro 05 local 00 starting at 12, the result is "caro.local" with next =
   * 24. It returns null for a root-only name, an overrun, a label over 63, more than 8 hops or a
   * name over 255 chars.
   */
  private fun readName(buf: ByteArray, start: Int, end: Int): NameRead? {
    val sb = StringBuilder()
    var p = start
    var jumped = false
    var nameEnd = start
    var hops = 0
    while (p < end) {
      val lenByte = buf[p].toInt() and 0xFF
      if (lenByte == 0) {
        if (!jumped) nameEnd = p + 1
        if (sb.isEmpty()) return null
        return NameRead(sb.toString().lowercase(), nameEnd)
      }
      if ((lenByte and 0xC0) == 0xC0) {
        if (p + 1 >= end) return null
        // A pointer carries a 14-bit offset: the low 6 bits of the first byte and all of the
        // second.
        val target = ((lenByte and 0x3F) shl 8) or (buf[p + 1].toInt() and 0xFF)
        if (!jumped) nameEnd = p + 2
        jumped = true
        hops++
        if (hops > 8 || target >= end) return null
        p = target
        continue
      }
      // Length bytes with the 0x40 or 0x80 prefixes land here and are rejected.
      if (lenByte > 63) return null
      val labelStart = p + 1
      val labelEnd = labelStart + lenByte
      if (labelEnd > end) return null
      if (sb.isNotEmpty()) sb.append('.')
      sb.append(String(buf, labelStart, lenByte, Charsets.ISO_8859_1))
      p = labelEnd
      if (sb.length > 255) return null
    }
    return null
  }

  private class NameRead(val name: String, val next: Int)

  private fun u16(buf: ByteArray, i: Int): Int {
    /**
     * Returns -1 past the buffer end, but handleQuery checks the packet length before every call.
     */
    if (i + 1 >= buf.size) return -1
    return ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)
  }

  private fun parseIpv4(s: String): ByteArray? {
    val parts = s.split('.')
    if (parts.size != 4) return null
    val out = ByteArray(4)
    for (i in 0 until 4) {
      val n = parts[i].toIntOrNull() ?: return null
      if (n < 0 || n > 255) return null
      out[i] = n.toByte()
    }
    return out
  }

  companion object {
    private const val GROUP_ADDRESS = "224.0.0.251"
    private const val PORT = 5353
    private const val LOCK_TAG = "caro:mdns"
    // A 记录 TTL（秒）
    private const val TTL_SECONDS = 120

    // 接受的权威查询名（小写、已去末尾点）
    private val ANSWER_NAMES = setOf("caro.local", "c.local")

    @Volatile private var instance: CaroMdnsResponder? = null

    // ── 诊断计数（仅观测，不影响逻辑）──
    @Volatile var queryCount: Long = 0          // 收到的有效 mDNS 查询包数
      private set
    @Volatile var matchedCount: Long = 0        // 命中 caro.local/c.local A/ANY 的问题数
      private set
    @Volatile var answerCount: Long = 0         // 生成的应答数
      private set
    @Volatile var sendFailures: Long = 0        // send() 抛异常次数
      private set
    @Volatile var lastError: String = ""
      private set
    // 最早收到的至多 5 条查询样本，方便诊断对方到底问了什么
    @Volatile var lastQueries: String = ""
      private set
    private val querySamples = ArrayList<String>()
    /**
     * Keeps the first five samples ever recorded, across restarts, and rebuilds lastQueries under
     * the same lock.
     */
    private fun recordQuerySample(sample: String) {
      synchronized(querySamples) {
        if (querySamples.size < 5) querySamples.add(sample)
        lastQueries = querySamples.joinToString(" | ")
      }
    }

    fun isRunning(): Boolean = instance?.active == true

    /**
     * 尝试启动；失败不抛异常（caro.local 不可用，IP 照常工作）。
     */
    fun start(ctx: Context, ipProvider: () -> String?): Boolean {
      // stop 顺带释放上一次残留的多播锁（防泄漏）
      stop()
      val r = CaroMdnsResponder(ipProvider)
      return try {
        r.begin(ctx)
        // The instance is published only after begin() has fully succeeded.
        instance = r
        lastError = ""
        println("[CaroMdns] 已启动：可解析 caro.local / c.local")
        true
      } catch (t: Throwable) {
        // Catching Throwable means that JVM errors raised inside begin() are also turned into a
        // false return.
        r.cleanupAfterFailure()
        lastError = t.message ?: t.javaClass.simpleName
        println("[CaroMdns] 启动失败（短地址不可用，IP 地址照常）：${lastError}")
        false
      }
    }

    fun stop() {
      val r = instance ?: return
      // Clearing instance first makes isRunning() report false even while end() is still joining
      // the thread.
      instance = null
      try {
        r.end()
        println("[CaroMdns] 已停止")
      } catch (e: Exception) {
        println("[CaroMdns] 停止时出错：${e.message}")
      }
    }
  }
}

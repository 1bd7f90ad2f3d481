/*
 * Decides whether this device runs the pro or free tier by checking a signed JSON license against
 * a fixed EC public key and a hash-derived machine ID. readInfo and save both compute the machine
 * ID and pass the license text to verify. verify checks, in order, the signature, the machine
 * binding, the expiry and the tier, and returns an Info. Any failure yields tier free with a
 * reason. save writes the license under filesDir only after it verifies as pro, readInfo reads
 * that file back, and clear deletes it.
 */
package expo.modules.carouploadserver

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * Android 授权校验。
 *
 * 授权码 = 一份 JSON：
 *   {"v":1,"mid":"机器码","tier":"pro","exp":"YYYY-MM-DD","issued":"YYYY-MM-DD","sig":"<base64 ECDSA 签名>"}
 *   · tier: free(免费版，≤30张) / pro(商业版)
 *   · mid:  绑定本机；机器码算法：
 *             sha256("caro-android"|ANDROID_ID|model|manufacturer|board).hex[:16]
 *   · exp:  到期日 YYYY-MM-DD（或 "never" 永久）
 *   · sig:  对 "v=1;tier=X;mid=Y;exp=Z;issued=W" 的 ECDSA P-256 签名，DER 格式 base64
 */
object CaroLicense {

    /**
     * On each verify call this text is stripped of its PEM header, footer and newlines, then
     * Base64-decoded into X.509 DER.
     */
    private const val PUBLIC_KEY_PEM = "-----BEGIN PUBLIC KEY-----\n" +
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJjDwTaXgasl6bkUxJ5aJIFRLcSTs\n" +
        "guyUIEjvBRssXdUFmcueby40id2vF5WWUWA/80M11vRnq114tr4PCmnUKA==\n" +
        "-----END PUBLIC KEY-----"

    // 免费版上限（张）
    const val FREE_LIMIT = 30

    // 授权文件固定落地目录名：filesDir/caro-license/license.json
    private const val DIR = "caro-license"
    private const val FILE_NAME = "license.json"

    // ── 公开 API ──

    data class Info(
        val tier: String,    // "free" / "pro"
        val mid: String,     // 本机机器码
        val exp: String,     // 到期日 (YYYY-MM-DD) 或 "never" 或 空
        val reason: String,  // 验证失败的原因（free 时填充；pro 为空串）
        val licenseMid: String
    ) {
        val isPro: Boolean get() = tier == "pro"
    }

    /**
     * mkdirs runs on every call, so the directory exists before save writes into it.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR).also { it.mkdirs() }
    fun file(ctx: Context): File = File(dir(ctx), FILE_NAME)

    /** 本机机器码 */
    fun machineId(ctx: Context): String {
        val androidId = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            println("[CaroLicense] 读 ANDROID_ID 失败：${e.message}")
            ""
        }
        // An unreadable ANDROID_ID becomes an empty segment, so the ID then depends only on the
        // Build fields.
        val src = "caro-android|$androidId|${Build.MODEL}|${Build.MANUFACTURER}|${Build.BOARD}"
        return try {
            val d = MessageDigest.getInstance("SHA-256").digest(src.toByteArray())
            // The 32-byte digest becomes 64 uppercase hex characters, and the first 16 (the first
            // 8 bytes) form the ID. The `and 0xFF` makes a negative byte such as -1 print as FF.
            d.joinToString("") { "%02X".format(Locale.US, it.toInt() and 0xFF) }.substring(0, 16)
        } catch (e: Exception) {
            println("[CaroLicense] 机器码计算失败：${e.message}")
            "0000000000000000"
        }
    }

    /** 读 + 验证：无文件 / 验证失败 都给 free */
    fun readInfo(ctx: Context): Info {
        val mid = machineId(ctx)
        val f = file(ctx)
        // A missing or zero-length file counts as not activated, without calling verify.
        if (!f.isFile || f.length() == 0L) {
            return Info("free", mid, "", "未激活（免费版最多 $FREE_LIMIT 张）", "")
        }
        val raw = try {
            f.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            return Info("free", mid, "", "读取授权文件失败：${e.message}", "")
        }
        return verify(raw, mid)
    }

    /** 先验证再存；不是 pro 不写文件 */
    fun save(ctx: Context, json: String): Info {
        val mid = machineId(ctx)
        val info = verify(json, mid)
        // A non-pro result returns without touching the file, so any license already stored stays
        // in place.
        if (!info.isPro) return info
        return try {
            // The text is trimmed before writing, and readInfo later hands the stored text to
            // verify unchanged.
            file(ctx).writeText(json.trim(), Charsets.UTF_8)
            info
        } catch (e: Exception) {
            // A write failure reports free even though the license verified, but keeps the license
            // mid in the result.
            Info("free", mid, "", "写入授权失败：${e.message}", info.licenseMid)
        }
    }

    /**
     * delete returns false when no file exists, as well as when deletion fails.
     */
    fun clear(ctx: Context): Boolean = try {
        file(ctx).delete()
    } catch (e: Exception) {
        println("[CaroLicense] 删除授权失败：${e.message}")
        false
    }

    // ── 验证核心 ──

    fun verify(raw: String, mid: String): Info {
        val obj = try { JSONObject(raw) } catch (e: Exception) {
            return Info("free", mid, "", "授权码不是合法 JSON", "")
        }
        val licMid = obj.optString("mid", "")
        val tier = obj.optString("tier", "")
        val exp = obj.optString("exp", "")
        val issued = obj.optString("issued", "")
        // A missing v defaults to 1, so such a license must have been signed over "v=1". A present
        // v is rendered in its JSON form.
        val v = obj.opt("v") ?: 1
        val sig = obj.optString("sig", "")

        if (sig.isEmpty()) return Info("free", mid, exp, "授权码缺少 sig 字段", licMid)

        // 重建 canonical：字段顺序不能乱
        val canonical = "v=$v;tier=$tier;mid=$licMid;exp=$exp;issued=$issued"

        // ECDSA P-256 验签
        val ok = try {
            val pubDer = Base64.decode(
                PUBLIC_KEY_PEM
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replace("\n", "").trim(),
                Base64.DEFAULT
            )
            val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pubDer))
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(pub)
            s.update(canonical.toByteArray(Charsets.UTF_8))
            // The signature is expected in DER form. Malformed Base64 or a key error lands in the
            // catch and counts as invalid.
            s.verify(Base64.decode(sig, Base64.DEFAULT))
        } catch (e: Exception) {
            println("[CaroLicense] 验签异常：${e.message}")
            false
        }
        // The signature is checked before the machine and expiry checks, so the mid and exp named
        // in later reasons come from signed content.
        if (!ok) return Info("free", mid, exp, "签名无效（授权码被改过，或用别的私钥签的）", licMid)

        // 绑定机器
        if (!licMid.equals(mid, ignoreCase = true)) {
            // The comparison ignores case, so a lowercase hex mid in the license matches the
            // uppercase ID from machineId.
            return Info("free", mid, exp, "机器码不匹配（授权是给 $licMid 的）", licMid)
        }

        // 到期校验：exp 当天（YYYY-MM-DD）结束之后视为过期；never 永不过期
        if (exp != "never") {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.isLenient = false
            val d = try { sdf.parse(exp) } catch (_: Exception) { null }
                ?: return Info("free", mid, exp, "exp 字段格式不对：$exp", licMid)
            // exp parses to local midnight at the start of that day, and 86,400,000 ms (one day)
            // is added. The license therefore stays valid through the whole exp day and lapses
            // right after it ends.
            if (System.currentTimeMillis() > d.time + 24L * 3600L * 1000L) {
                return Info("free", mid, exp, "已过期（exp=$exp）", licMid)
            }
        }

        // tier=pro 才放行；其它（含未知 tier）降级到 free
        if (tier != "pro") return Info("free", mid, exp, "tier=$tier（不是 pro）", licMid)
        // Only a license that passes every check above reaches this line and yields pro with an
        // empty reason.
        return Info("pro", mid, exp, "", licMid)
    }
}

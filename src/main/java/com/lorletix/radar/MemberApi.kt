/*
 * Client for a member account service: it handles the session cookie, SMS login, plan and order
 * listings, order creation, payment status checks and QR image download. Every JSON call goes
 * through request, which sends the stored cookie, saves any new zk_member cookie from the
 * response, and turns non-2xx replies into MemberApiException. init should run before the first
 * call so the cookie persists across restarts; without it the cookie stays in memory only. The
 * suspend functions move blocking work onto Dispatchers.IO and map JSON fields into model objects.
 */
package com.lorletix.radar

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MemberApi {
    /**
     * These are getters, so each read takes BotApi's current value instead of one fixed when this
     * object is created.
     */
    private val BASE get() = BotApi.BASE
    private val HOST get() = BotApi.HOST
    private var prefs: SharedPreferences? = null
    private var cookie: String? = null

    fun init(ctx: Context) {
        // Later calls are ignored, so only the first context's preferences are used.
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences("zk_member", Context.MODE_PRIVATE)
        cookie = prefs?.getString("cookie", null)
    }

    // Picks the session cookie out of the Set-Cookie headers and persists it.
    private fun rememberCookie(headerValues: List<String>?) {
        if (headerValues == null) return
        val raw = headerValues.joinToString(";")
        // The header values are joined so one regex can find zk_member in any of them; "a=1;
        // Path=/;zk_member=abc; HttpOnly" yields "zk_member=abc". If zk_member is absent, the
        // previous cookie is kept.
        val m = Regex("zk_member=([^;]+)").find(raw) ?: return
        cookie = "zk_member=${m.groupValues[1]}"
        prefs?.edit()?.putString("cookie", cookie)?.apply()
    }

    /**
     * This blocks on network I/O, and the suspend callers wrap it in Dispatchers.IO.
     */
    internal fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                connectTimeout = 12000
                readTimeout = 15000
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                cookie?.let { setRequestProperty("Cookie", it) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read, because reading the code is
                    // what completes the exchange.
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // The cookie is captured on error responses as well as on successes.
            rememberCookie(conn.headerFields.entries.firstOrNull { it.key.equals("Set-Cookie", true) }?.value)
            // errorStream can be null, for example when there is no body, so the text falls back
            // to an empty JSON object.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            // A non-JSON body, such as an HTML error page, is replaced by an object carrying a
            // generic format-error message.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("error", "响应格式错误"))
            // The server's "error" text is preferred. Without it, the message reads like "HTTP
            // 404".
            if (code !in 200..299) throw MemberApiException(json.optString("error", "HTTP $code"))
            return json
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Without a subscription object, the defaults are the unsubscribed label, an empty expiry and
     * 0 days. The expiry keeps only its first ten characters.
     */
    internal fun parseMember(o: JSONObject?): MemberInfo? {
        o ?: return null
        val sub = o.optJSONObject("subscription")
        return MemberInfo(
            phone = o.optString("phone"),
            nickname = o.optString("nickname"),
            planName = sub?.optString("plan_name", "未订阅") ?: "未订阅",
            expiresAt = sub?.optString("expires_at", "")?.take(10) ?: "",
            daysLeft = sub?.optInt("days_left", 0) ?: 0,
        )
    }

    suspend fun plans(): List<MemberPlan> = withContext(Dispatchers.IO) {
        // getJSONArray throws JSONException when "plans" is missing, unlike the lenient opt reads
        // below.
        val arr = request("/plans").getJSONArray("plans")
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            val bs = p.optJSONArray("benefits")
            MemberPlan(
                id = p.optString("id"),
                name = p.optString("name"),
                subtitle = p.optString("subtitle"),
                priceCents = p.optInt("price_cents"),
                originalPriceCents = p.optInt("original_price_cents"),
                periodLabel = p.optString("period_label", "月"),
                badge = p.optString("badge"),
                benefits = if (bs == null) emptyList() else (0 until bs.length()).map { idx -> bs.optString(idx) },
            )
        }
    }

    /**
     * Returns null when the response has no "member" object.
     */
    suspend fun me(): MemberInfo? = withContext(Dispatchers.IO) { parseMember(request("/member/me").optJSONObject("member")) }

    suspend fun sendSms(phone: String): String = withContext(Dispatchers.IO) {
        request("/member/sms/send", "POST", JSONObject().put("phone", phone)).optString("debug_code")
    }

    suspend fun login(phone: String, code: String): MemberInfo = withContext(Dispatchers.IO) {
        parseMember(request("/member/login", "POST", JSONObject().put("phone", phone).put("code", code)).optJSONObject("member"))
            ?: throw MemberApiException("登录失败")
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // A failed server logout is swallowed, and the local cookie is cleared regardless.
        runCatching { request("/member/logout", "POST", JSONObject()) }
        cookie = null
        prefs?.edit()?.remove("cookie")?.apply()
    }

    suspend fun orders(): List<MemberOrder> = withContext(Dispatchers.IO) {
        val arr = request("/member/orders").getJSONArray("orders")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MemberOrder(
                orderNo = o.optString("order_no"),
                planName = o.optString("plan_name"),
                amountCents = o.optInt("amount_cents"),
                channel = o.optString("channel"),
                status = o.optString("status"),
                createdAt = o.optString("paid_at").ifBlank { o.optString("created_at") }.take(16),
            )
        }
    }

    suspend fun createOrder(planId: String, channel: String): MemberPayOrder = withContext(Dispatchers.IO) {
        val o = request("/member/orders", "POST", JSONObject().put("plan_id", planId).put("channel", channel)).getJSONObject("order")
        MemberPayOrder(o.optString("order_no"), o.optInt("amount_cents"), o.optString("status"), o.optString("pay_url"), o.optString("qr_url"))
    }

    suspend fun orderStatus(orderNo: String): String = withContext(Dispatchers.IO) {
        // The order number is URL-encoded, and this path is outside the /member prefix.
        request("/orders/${Uri.encode(orderNo)}").getJSONObject("order").optString("status")
    }

    suspend fun qrBitmap(path: String): Bitmap? = withContext(Dispatchers.IO) {
        // Relative paths are resolved against HOST, not BASE.
        val url = if (path.startsWith("http")) path else HOST + path
        val target = URL(url)
        val conn = target.openConnection() as HttpURLConnection
        conn.connectTimeout = 12000
        conn.readTimeout = 15000
        // The session cookie is only sent to URLs matching HOST's protocol, host and port.
        if (isOwnHost(target)) cookie?.let { conn.setRequestProperty("Cookie", it) }
        // Any stream or decode failure yields null, and the connection is closed either way.
        runCatching { BitmapFactory.decodeStream(conn.inputStream) }.getOrNull().also { conn.disconnect() }
    }

    private fun isOwnHost(target: URL): Boolean {
        val home = URL(HOST)
        // Ports are compared exactly as written; URL.port is -1 when omitted, so an explicit
        // default port does not match an omitted one.
        return target.protocol.equals(home.protocol, true) &&
            target.host.equals(home.host, true) &&
            target.port == home.port
    }
}

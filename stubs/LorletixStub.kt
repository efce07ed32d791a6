/*
 * Stand-in for the app's backend (HOST/lorletix/api), which can't be had here: one small server on
 * the JDK's HTTP server, state in memory, listening on 127.0.0.1. It stands in for the member
 * service (the SMS service too: the code comes back as debug_code), billing (orders stay unpaid;
 * nothing here marks one paid), the QR image service (ZXing), the bot chat with uploads and a
 * cloud-drive archive folder, the WeChat binding with its phone side (scan, confirm, a message to
 * the bot), and the snapshots of the demo daily items. Start alone: see README.md.
 */
package com.lorletix.radar.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.lorletix.radar.demoHub
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class LorletixStub(port: Int = 0) {
    class Plan(val id: String, val name: String, val subtitle: String, val price: Int, val original: Int, val period: String, val badge: String, val days: Long, val benefits: List<String>)
    class Order(val no: String, val phone: String, val plan: Plan, val channel: String, val createdAt: String) {
        var status = "unpaid"
        var paidAt = ""
    }
    private class Fail(val status: Int, message: String) : Exception(message)

    val plans = listOf(
        Plan("monthly", "月度会员", "日报、商机与归档全开", 1990, 2990, "月", "", 30, listOf("每日 07:50 日报推送", "商机库全文")),
        Plan("yearly", "年度会员", "比月付省四成", 14900, 23880, "年", "推荐", 365, listOf("每日 07:50 日报推送", "商机库全文", "归档云盘同步")),
    )
    private val smsCodes = mutableMapOf<String, String>()
    private val members = mutableMapOf<String, String>() // phone -> nickname
    private val cookies = mutableMapOf<String, String>() // zk_member value -> phone
    val orders = mutableMapOf<String, Order>()
    private val chats = mutableMapOf<String, MutableList<JSONObject>>()
    private val uploads = mutableMapOf<String, JSONObject>()
    private var nextMessageId = 1
    val qrs = mutableMapOf<String, String>() // qrcode -> waiting | scanned | confirmed
    private var boundAt = ""
    private var recipients = 0
    private val dir: Path = Files.createTempDirectory("lorletix-stub")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/lorletix/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val (status, type, out) = try {
            when (val r = synchronized(this) { route(ex, body) }) {
                is ByteArray -> Triple(200, "image/png", r)
                is String -> Triple(200, "text/html; charset=utf-8", r.toByteArray())
                else -> Triple(200, "application/json; charset=utf-8", r.toString().toByteArray())
            }
        } catch (f: Fail) {
            Triple(f.status, "application/json; charset=utf-8", JSONObject().put("ok", false).put("error", f.message).toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun memberPhone(ex: HttpExchange): String? =
        ex.requestHeaders["Cookie"].orEmpty().firstNotNullOfOrNull { Regex("zk_member=([^;]+)").find(it) }?.let { cookies[it.groupValues[1]] }

    private fun memberJson(phone: String): JSONObject {
        val o = JSONObject().put("phone", phone).put("nickname", members[phone])
        // The subscription comes from the member's latest paid order.
        orders.values.filter { it.phone == phone && it.status == "paid" }.maxByOrNull { it.paidAt }?.let {
            val expires = LocalDateTime.parse(it.paidAt.replace(' ', 'T')).plusDays(it.plan.days)
            val left = java.time.Duration.between(LocalDateTime.now(), expires).toDays()
            o.put("subscription", JSONObject().put("plan_name", it.plan.name).put("expires_at", expires.toString()).put("days_left", left))
        }
        return o
    }

    private fun orderJson(o: Order) = JSONObject().put("order_no", o.no).put("plan_name", o.plan.name).put("amount_cents", o.plan.price)
        .put("channel", o.channel).put("status", o.status).put("created_at", o.createdAt).put("paid_at", o.paidAt)

    private fun qrPng(text: String): ByteArray = ByteArrayOutputStream().also {
        MatrixToImageWriter.writeToStream(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240), "PNG", it)
    }.toByteArray()

    private fun route(ex: HttpExchange, raw: ByteArray): Any {
        val path = ex.requestURI.rawPath.removePrefix("/lorletix/api")
        val s = path.trim('/').split('/')
        val post = ex.requestMethod == "POST"
        val body = if (post && ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json")) JSONObject(String(raw)) else JSONObject()
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val ok = JSONObject().put("ok", true)
        return when {
            path == "/plans" -> ok.put("plans", JSONArray(plans.map {
                JSONObject().put("id", it.id).put("name", it.name).put("subtitle", it.subtitle).put("price_cents", it.price)
                    .put("original_price_cents", it.original).put("period_label", it.period).put("badge", it.badge).put("benefits", JSONArray(it.benefits))
            }))
            path == "/member/me" -> ok.put("member", memberPhone(ex)?.let { memberJson(it) } ?: JSONObject.NULL)
            path == "/member/sms/send" && post -> {
                val phone = body.optString("phone")
                if (!phone.matches(Regex("1\\d{10}"))) throw Fail(400, "手机号格式不正确")
                val code = "%06d".format(Random.nextInt(1_000_000))
                smsCodes[phone] = code
                ok.put("debug_code", code)
            }
            path == "/member/login" && post -> {
                val phone = body.optString("phone")
                if (smsCodes[phone] == null || smsCodes[phone] != body.optString("code")) throw Fail(400, "验证码错误或已过期")
                smsCodes.remove(phone)
                members.getOrPut(phone) { "用户${phone.takeLast(4)}" }
                val token = UUID.randomUUID().toString()
                cookies[token] = phone
                ex.responseHeaders.add("Set-Cookie", "zk_member=$token; Path=/; HttpOnly")
                ok.put("member", memberJson(phone))
            }
            path == "/member/logout" && post -> {
                cookies.entries.removeIf { it.value == memberPhone(ex) }
                ok
            }
            path == "/member/orders" -> {
                val phone = memberPhone(ex) ?: throw Fail(401, "请先登录")
                if (!post) ok.put("orders", JSONArray(orders.values.filter { it.phone == phone }.sortedByDescending { it.createdAt }.map { orderJson(it) }))
                else {
                    val plan = plans.firstOrNull { it.id == body.optString("plan_id") } ?: throw Fail(404, "套餐不存在")
                    val o = Order("LX" + System.nanoTime(), phone, plan, body.optString("channel"), now())
                    orders[o.no] = o
                    val payUrl = "weixin://wxpay/bizpayurl?pr=${o.no}"
                    ok.put("order", orderJson(o).put("pay_url", payUrl).put("qr_url", "/lorletix/api/qr.png?text=" + java.net.URLEncoder.encode(payUrl, "UTF-8")))
                }
            }
            s[0] == "orders" && s.size == 2 -> ok.put("order", orderJson(orders[s[1]] ?: throw Fail(404, "订单不存在")))
            path == "/qr.png" -> qrPng(query["text"].orEmpty().ifEmpty { throw Fail(400, "缺少二维码内容") })
            s[0] == "snapshot" && s.size == 2 -> {
                val d = demoHub.items.firstOrNull { it.code == s[1] } ?: throw Fail(404, "快照不存在")
                "<html><head><meta charset=\"utf-8\"><title>${d.title}</title></head><body><h1>${d.title}</h1>" +
                    "<p>${d.source} · ${d.pub}</p>${d.body.joinToString("") { "<p>$it</p>" }}</body></html>"
            }
            path == "/chat/sessions" && post -> {
                val id = UUID.randomUUID().toString()
                chats[id] = mutableListOf()
                ok.put("session", JSONObject().put("id", id))
            }
            s.size == 4 && s[0] == "chat" && s[1] == "sessions" && s[3] == "messages" -> {
                val list = chats[s[2]] ?: throw Fail(404, "会话不存在")
                if (post) {
                    val files = body.optJSONArray("attachments") ?: JSONArray()
                    val text = body.optString("text")
                    if (text.isBlank() && files.length() == 0) throw Fail(400, "消息不能为空")
                    val names = (0 until files.length()).map { files.getJSONObject(it) }.map { "${it.optString("name")}（${it.optLong("size")} 字节）" }
                    val reply = (if (text.isBlank()) "收到附件。" else "收到：$text") + if (names.isEmpty()) "" else "\n附件：" + names.joinToString("、")
                    val mine = JSONObject().put("id", nextMessageId++).put("role", "user").put("content", text).put("attachments", files).put("created_at", now())
                    val bot = JSONObject().put("id", nextMessageId++).put("role", "assistant").put("content", reply).put("attachments", JSONArray()).put("created_at", now())
                    list += listOf(mine, bot)
                    ok.put("messages", JSONArray(listOf(mine, bot)))
                } else ok.put("messages", JSONArray(list))
            }
            s.size == 4 && s[0] == "chat" && s[1] == "messages" && s[3] == "delete" && post -> {
                val list = chats[body.optString("session_id")] ?: throw Fail(404, "会话不存在")
                if (!list.removeIf { it.optString("id") == s[2] }) throw Fail(404, "消息不存在")
                ok
            }
            path == "/chat/upload" && post -> {
                val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
                val text = String(raw, Charsets.ISO_8859_1)
                val head = text.substringAfter("--$boundary\r\n", "").substringBefore("\r\n\r\n")
                val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: throw Fail(400, "缺少文件")
                val bytes = text.substringAfter("\r\n\r\n").substringBefore("\r\n--$boundary").toByteArray(Charsets.ISO_8859_1)
                val token = UUID.randomUUID().toString().replace("-", "")
                val fileName = String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                Files.write(Files.createDirectories(dir.resolve("uploads")).resolve(token), bytes)
                val file = JSONObject().put("token", token).put("name", fileName).put("size", bytes.size)
                    .put("mime", Regex("Content-Type: (.+)").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream")
                    .put("path", "/files/$token/$fileName")
                uploads[token] = file
                ok.put("file", file)
            }
            s.size == 4 && s[0] == "chat" && s[1] == "files" && s[3] == "archive" && post -> {
                val file = uploads[s[2]] ?: throw Fail(404, "文件不存在")
                val target = Files.createDirectories(dir.resolve("archive")).resolve("${s[2]}-${file.optString("name")}")
                Files.copy(dir.resolve("uploads").resolve(s[2]), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                ok.put("path", "云盘/归档/${target.fileName}")
            }
            path == "/wechat/qr" && post -> {
                val id = UUID.randomUUID().toString().take(8)
                qrs[id] = "waiting"
                ok.put("qrcode", id).put("qr_text", "lorletix://wechat/bind?qrcode=$id")
            }
            s.size == 4 && s[0] == "wechat" && s[1] == "qr" -> {
                val status = qrs[s[2]] ?: throw Fail(404, "二维码不存在或已过期")
                when {
                    !post && s[3] == "status" -> ok.put("status", status)
                    // Phone side: the user scans the QR, then confirms on the phone.
                    post && s[3] == "scan" -> ok.put("status", "scanned".also { qrs[s[2]] = it })
                    post && s[3] == "confirm" && status == "scanned" -> {
                        qrs[s[2]] = "confirmed"
                        boundAt = now()
                        ok.put("status", "confirmed")
                    }
                    else -> throw Fail(409, "请先扫码")
                }
            }
            path == "/wechat/connection" -> ok.put("connected", boundAt.isNotEmpty()).put("bound_at", boundAt)
                .put("activated", recipients > 0).put("recipients", recipients)
            // Phone side: a message to the bot records that chat as a recipient, which activates delivery.
            path == "/wechat/message" && post -> {
                if (boundAt.isEmpty()) throw Fail(409, "微信未连接")
                recipients++
                ok
            }
            else -> throw Fail(404, "接口不存在")
        }
    }
}

fun main(args: Array<String>) {
    val stub = LorletixStub(args.firstOrNull()?.toInt() ?: 8089)
    println("Lorletix stand-in backend on http://127.0.0.1:${stub.port}/lorletix/api")
}

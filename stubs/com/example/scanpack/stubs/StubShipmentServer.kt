/*
 * Stand-in for the shipment server, at the routes that ApiService names, on okhttp's MockWebServer.
 * POST api/photos stores the multipart part "photo" and answers its URL;
 * POST api/shipments refuses a shipment with an empty waybill, else stores it under a new numeric id
 * and answers that id.
 */
package com.example.scanpack.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubShipmentServer : Dispatcher() {

    val server = MockWebServer().also { it.dispatcher = this }
    val photos = ConcurrentHashMap<String, ByteArray>()
    val shipments = ConcurrentHashMap<Long, JsonObject>()
    private val nextId = AtomicLong(1)

    /** Listens at the host and port of [baseUrl]. */
    fun start(baseUrl: String) = baseUrl.toHttpUrl().let { server.start(InetAddress.getByName(it.host), it.port) }

    override fun dispatch(request: RecordedRequest): MockResponse = when ("${request.method} ${request.path}") {
        "POST /api/photos" -> {
            val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
            val part = MultipartReader(request.body, boundary).let { reader ->
                generateSequence { reader.nextPart() }.firstOrNull { it.headers["Content-Disposition"]?.contains("name=\"photo\"") == true }
            }
            if (part == null) reply(false, null, "no photo part") else {
                val name = "${nextId.getAndIncrement()}.jpg"
                photos[name] = part.body.readByteArray()
                reply(true, mapOf("photoUrl" to server.url("/photos/$name").toString()))
            }
        }
        "POST /api/shipments" -> {
            val shipment = Gson().fromJson(request.body.readUtf8(), JsonObject::class.java)
            if (shipment.get("waybill")?.asString.isNullOrEmpty()) reply(false, null, "waybill is empty") else {
                val id = nextId.getAndIncrement()
                shipments[id] = shipment
                reply(true, mapOf("id" to id))
            }
        }
        else -> MockResponse().setResponseCode(404)
    }

    private fun reply(success: Boolean, data: Any?, message: String? = null) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(Gson().toJson(mapOf("success" to success, "data" to data, "message" to message)))
}

/*
 * Retrofit interface to the shipment server, plus the JSON envelope it replies in. Each call
 * returns the raw Response, so callers can check the HTTP status as well as the success flag, data
 * and message.
 */
package com.example.scanpack.network

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {

    /** 上传一张照片（表单字段 photo），data.photoUrl 为其地址 */
    @Multipart
    @POST("api/photos")
    suspend fun uploadPhoto(@Part photo: MultipartBody.Part): Response<ApiResponse<PhotoData>>

    /** 上传一条发货记录，data 为含 id 的对象 */
    @POST("api/shipments")
    suspend fun uploadShipment(@Body request: ShipmentUploadRequest): Response<ApiResponse<Any>>
}

/**
 * data and message are nullable because a refusal may carry neither, as the {"success":false}
 * replies in the tests show.
 */
data class ApiResponse<T>(val success: Boolean, val data: T?, val message: String?)

data class PhotoData(val photoUrl: String?)

data class ShipmentUploadRequest(
    val waybill: String,
    val barcode: String,
    val productName: String,
    val note: String,
    val timestamp: Long,
    val photoUrls: List<String>,
    val deviceId: String
)

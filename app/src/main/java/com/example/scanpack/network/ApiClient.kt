package com.example.scanpack.network

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /** 服务器地址；默认是本机回环地址，stubs/ 中的替身服务器在此监听 */
    var baseUrl: String = "http://127.0.0.1:8080/"
        set(value) {
            field = value
            apiService = create(value)
        }

    var apiService: ApiService = create(baseUrl)
        private set

    // Integral JSON numbers in untyped data (the shipment's id) are read as Longs, not Doubles.
    private fun create(url: String): ApiService = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(
            GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()))
        .build()
        .create(ApiService::class.java)
}

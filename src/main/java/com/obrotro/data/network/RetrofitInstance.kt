/*
 * Defines the one POST endpoint that sends shipping items under a token in the path. Its Retrofit
 * client uses a Gson converter and the server that DataManager returns.
 */
package com.obrotro.data.network

import android.os.Handler
import android.os.Looper
import com.obrotro.data.DataManager
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface ShippingApi {
    /**
     * The token fills the path segment, and Gson serializes the list as a JSON array body.
     */
    @POST("TOKEN/{token}/SHIPPING")
    fun sendShippingData(@Path("token") token: String, @Body data: List<ShippingDto>): Call<ShippingResponse>
}

object RetrofitInstance {
    private val mainThread = Handler(Looper.getMainLooper())

    /** Built on each use, so it always talks to the server of the developer setting. Callbacks run on the main thread. */
    val api: ShippingApi
        get() = Retrofit.Builder()
            .baseUrl(DataManager.getInstance().getApiServer() + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainThread.post(it) }
            .build()
            .create(ShippingApi::class.java)
}

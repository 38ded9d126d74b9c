/*
 * Holds one Retrofit client for the app's ServerApi. It is built on first access from a string
 * resource, uses Jackson for bodies and has a coroutine call adapter for suspendable calls.
 */
package com.velsafen.app.api

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.velsafen.app.MyApplication
import com.velsafen.app.R

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Builds the one ServerApi on first use, against the server address in R.string.server_url.
 */
object ServiceGenerator {
    /**
     * Kotlin's default lazy is synchronized, so threads racing on first access still share one
     * instance. MyApplication.instance must exist by then.
     */
    val serverApi: ServerApi by lazy {
        Retrofit.Builder()
            .baseUrl(MyApplication.instance.getString(R.string.server_url))
            .addConverterFactory(JacksonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(ServerApi::class.java)
    }
}

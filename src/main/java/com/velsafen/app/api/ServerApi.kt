/*
 * Declares the Retrofit endpoints for publications, breaking news, search, push-token registration
 * and countries, each returning a Deferred that a coroutine awaits. The list calls page with limit
 * and offset, and their country id may be null, in which case Retrofit leaves it out of the query.
 */
package com.velsafen.app.api

import com.velsafen.app.models.BreakingNews
import com.velsafen.app.models.Country
import com.velsafen.app.models.Publication

import java.util.ArrayList

import kotlinx.coroutines.Deferred

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ServerApi {

    @GET("streams/{stream_type}/publications")
    fun loadStreamPublications(
        @Path("stream_type") streamType: Int,
        @Query("country_id") country: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Deferred<ArrayList<Publication>>

    @GET("types/{type}/publications")
    fun loadPublications(
        @Path("type") type: String,
        @Query("country_id") country: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Deferred<ArrayList<Publication>>


    @GET("pages/breaking_news")
    fun loadBreakingNews(): Deferred<BreakingNews>

    /**
     * Type defaults to null, so a search without it is not narrowed to one publication type.
     */
    @GET("search/publications")
    fun searchPublications(
        @Query("query") query: String,
        @Query("country_id") country: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("type") type: String? = null
    ): Deferred<ArrayList<Publication>>

    /**
     * Sends the token as the request body and returns the raw response, which is not parsed.
     */
    @PUT("notifications/tokens")
    fun sendPushToken(@Body pushToken: PushTokenRequest): Deferred<ResponseBody>

    @GET("category/countries")
    fun loadCountries(): Deferred<List<Country>>

}

/*
 * Retrofit endpoints, each a suspend call. listModels passes the key as a query parameter. The
 * other two send an Authorization header, one to list models and one to post chat completions.
 */
package com.example.testproia

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface GeminiApiService {
    @GET("v1/models")
    suspend fun listModels(@Query("key") apiKey: String): ModelListResponse

    @GET("api/v1/models")
    suspend fun listOpenRouterModels(@Header("Authorization") auth: String): OpenRouterModelResponse

    @POST("api/v1/chat/completions")
    suspend fun chatOpenRouter(
        @Header("Authorization") auth: String,
        @Body request: OpenRouterChatRequest
    ): OpenRouterChatResponse
}

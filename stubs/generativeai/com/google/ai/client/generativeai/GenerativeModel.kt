// Stand-in for the Gemini client library (com.google.ai.client.generativeai), which no registry
// here serves: only the members that GeminiViewModel calls. generateContent POSTs a real
// generateContent request to the Gemini API at the base URL of the "testproia.gemini.url" system
// property (default: the Gemini host).
package com.google.ai.client.generativeai

import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.content
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.io.IOException

private interface GenerateContentApi {
    @POST("v1beta/models/{model}:generateContent")
    suspend fun generateContent(
        @Path("model") model: String,
        @Header("x-goog-api-key") apiKey: String,
        @Body request: JsonObject
    ): JsonObject
}

class GenerativeModel(val modelName: String, val apiKey: String) {
    /**
     * The base URL comes from a system property, which the client library does not read.
     */
    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("testproia.gemini.url", "https://generativelanguage.googleapis.com/"))
        .addConverterFactory(GsonConverterFactory.create()).build()
        .create(GenerateContentApi::class.java)

    suspend fun generateContent(prompt: String): GenerateContentResponse = generateContent(content { text(prompt) })

    suspend fun generateContent(vararg prompt: Content): GenerateContentResponse {
        val contents = JsonArray().apply { prompt.forEach { add(it.toJson()) } }
        val request = JsonObject().apply { add("contents", contents) }
        try {
            return GenerateContentResponse(api.generateContent(modelName.removePrefix("models/"), apiKey, request))
        } catch (e: HttpException) {
            val body = e.response()?.errorBody()?.string().orEmpty()
            val message = runCatching { JsonParser.parseString(body).asJsonObject["error"].asJsonObject["message"].asString }
            // Failures reach the caller as an IOException holding the API's error message, whereas
            // the client library throws its own GoogleGenerativeAIException subclasses.
            throw IOException(message.getOrDefault("HTTP ${e.code()} $body"))
        }
    }
}

// Stand-in for the Gemini API and OpenRouter servers, which can't be reached here: a JDK HttpServer
// on a free loopback port that answers just what the app sends (model listings, OpenRouter chat
// completions, Gemini generateContent). It accepts only the two keys it was started with; replies
// are computed from each request. start() points the app's base URL settings at it.
package com.example.testproia.standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandInServer(private val geminiKey: String, private val openRouterKey: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val (status, reply) = answer(ex)
            val out = Gson().toJson(reply).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
    }

    fun start() = apply {
        server.start()
        System.setProperty("testproia.gemini.url", baseUrl)
        System.setProperty("testproia.openrouter.url", baseUrl)
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val gemini = !path.startsWith("/api/")
        val key = if (gemini) {
            ex.requestHeaders.getFirst("x-goog-api-key")
                ?: URLDecoder.decode(ex.requestURI.rawQuery.orEmpty().substringAfter("key=").substringBefore("&"), "UTF-8")
        } else {
            ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        }
        // Every path here needs the matching key, the OpenRouter model list included, which the
        // real OpenRouter serves without a key.
        if (key != (if (gemini) geminiKey else openRouterKey)) return error(401, "API key not valid")
        val body = ex.requestBody.readBytes().decodeToString()
        return when {
            path == "/v1/models" -> 200 to mapOf("models" to GEMINI_MODELS.map {
                mapOf("name" to "models/$it", "displayName" to it, "supportedGenerationMethods" to listOf("generateContent"))
            })
            path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") -> {
                val model = path.removePrefix("/v1beta/models/").removeSuffix(":generateContent")
                val parts = JsonParser.parseString(body).asJsonObject.getAsJsonArray("contents").last()
                    .asJsonObject.getAsJsonArray("parts").map { it.asJsonObject }
                val said = parts.mapNotNull { it["text"]?.asString }.joinToString(" ")
                val images = parts.mapNotNull { it.getAsJsonObject("inlineData") }.joinToString("") {
                    " + imagen ${it["mimeType"].asString} de ${java.util.Base64.getDecoder().decode(it["data"].asString).size} bytes"
                }
                // The reply only echoes the model name, the last turn's text and the size of each
                // image, whereas the Gemini API generates an answer.
                200 to mapOf("candidates" to listOf(mapOf("content" to mapOf("role" to "model",
                    "parts" to listOf(mapOf("text" to "$model recibió: $said$images"))))))
            }
            path == "/api/v1/models" -> 200 to mapOf("data" to OPENROUTER_MODELS.map { (id, price) ->
                mapOf("id" to id, "name" to id.substringAfter('/'), "pricing" to mapOf("prompt" to price, "completion" to price))
            })
            path == "/api/v1/chat/completions" -> {
                val request = JsonParser.parseString(body).asJsonObject
                val messages = request.getAsJsonArray("messages").map { it.asJsonObject }
                val last = messages.last { it["role"].asString == "user" }["content"].asString
                val content = "${request["model"].asString} (${messages.size} mensajes): $last"
                // The completion likewise echoes the model, the message count and the last user
                // message instead of generating a reply.
                200 to mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to content))))
            }
            else -> error(404, "Not found: $path")
        }
    }

    private fun error(code: Int, message: String) = code to mapOf("error" to mapOf("code" to code, "message" to message))

    companion object {
        val GEMINI_MODELS = listOf("gemini-2.5-flash", "gemini-2.5-pro")
        /** Model ids and their prompt price, paid first, so that the app's free-first sort shows. */
        val OPENROUTER_MODELS = listOf("openai/gpt-4o" to "0.0000025", "meta-llama/llama-3.3-70b-instruct:free" to "0")
    }
}

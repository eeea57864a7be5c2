// Stand-in for the Gemini client library's content types (see GenerativeModel.kt beside this
// folder): a prompt's parts as Gemini API JSON, and the text of a reply.
package com.google.ai.client.generativeai.type

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream

class Content(val role: String?, private val parts: List<JsonObject>) {
    fun toJson() = JsonObject().apply {
        role?.let { addProperty("role", it) }
        add("parts", JsonArray().apply { parts.forEach(::add) })
    }

    class Builder {
        private val parts = mutableListOf<JsonObject>()

        fun text(text: String) = apply { parts.add(JsonObject().apply { addProperty("text", text) }) }

        fun image(image: Bitmap) = apply {
            val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val data = JsonObject().apply {
                addProperty("mimeType", "image/png")
                addProperty("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
            }
            parts.add(JsonObject().apply { add("inlineData", data) })
        }

        fun build(role: String?) = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit) = Content.Builder().apply(init).build(role)

/** The text parts of the first candidate, or null where there is none. */
class GenerateContentResponse(private val json: JsonObject) {
    val text: String?
        get() = json.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject
            ?.getAsJsonObject("content")?.getAsJsonArray("parts")
            ?.mapNotNull { it.asJsonObject["text"]?.asString }?.takeIf { it.isNotEmpty() }?.joinToString("")
}

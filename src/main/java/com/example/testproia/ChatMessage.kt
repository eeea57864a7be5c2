/*
 * One chat entry holding text and an optional image; isUser is true only when role equals "user".
 */
package com.example.testproia

import android.graphics.Bitmap

data class ChatMessage(
    val role: String,
    val text: String,
    val image: Bitmap? = null
) {
    val isUser get() = role == "user"
}

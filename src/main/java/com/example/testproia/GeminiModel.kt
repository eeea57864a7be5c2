/*
 * One model entry from the listModels response, with the generation methods it supports.
 */
package com.example.testproia

data class GeminiModel(
    val name: String,
    val displayName: String,
    val supportedGenerationMethods: List<String>
)

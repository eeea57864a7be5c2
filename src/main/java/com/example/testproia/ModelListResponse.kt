/*
 * Body returned by listModels, wrapping the model entries under models.
 */
package com.example.testproia

data class ModelListResponse(
    val models: List<GeminiModel>
)

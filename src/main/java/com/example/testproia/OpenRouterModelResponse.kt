/*
 * Body returned by listOpenRouterModels, with the models listed under data.
 */
package com.example.testproia

data class OpenRouterModelResponse(val data: List<ORModel>)

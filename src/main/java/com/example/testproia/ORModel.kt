/*
 * One model from listOpenRouterModels, with its id, display name and pricing.
 */
package com.example.testproia

data class ORModel(val id: String, val name: String, val pricing: ORPricing)

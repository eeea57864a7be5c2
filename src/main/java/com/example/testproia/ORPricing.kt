/*
 * Prompt and completion prices, both held as strings rather than numbers.
 */
package com.example.testproia

data class ORPricing(val prompt: String, val completion: String)

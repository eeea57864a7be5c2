/*
 * One saved API key with a label, provider and model; id defaults to a fresh random UUID.
 */
package com.example.testproia

import java.util.UUID

data class ApiProfile(
    val id: String = UUID.randomUUID().toString(),
    val memo: String,
    val key: String,
    val provider: String = "Gemini",
    val preferredModel: String = "gemini-2.5-flash",
    var status: String = "Pendiente",
    var lastLatency: Long = 0
)

/*
 * Body posted by chatOpenRouter: a model id plus the list of messages.
 */
package com.example.testproia

data class OpenRouterChatRequest(val model: String, val messages: List<ORMessage>)

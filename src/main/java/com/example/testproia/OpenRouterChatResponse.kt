/*
 * Reply from chatOpenRouter; each entry in choices carries one message.
 */
package com.example.testproia

data class OpenRouterChatResponse(val choices: List<ORChoice>)

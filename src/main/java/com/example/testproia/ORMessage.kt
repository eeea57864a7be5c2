/*
 * A role and content pair, used both in chat requests and in replies.
 */
package com.example.testproia

data class ORMessage(val role: String, val content: String)

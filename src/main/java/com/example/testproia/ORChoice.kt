/*
 * One element of a chat completion's choices, holding the returned message.
 */
package com.example.testproia

data class ORChoice(val message: ORMessage)

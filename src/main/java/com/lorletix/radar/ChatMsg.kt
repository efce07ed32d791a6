/*
 * Immutable message record that nests ChatAttachment values; equality compares every field,
 * including the attachment list.
 */
package com.lorletix.radar

data class ChatMsg(
    val id: Int,
    val role: String,
    val content: String,
    val attachments: List<ChatAttachment>,
    val createdAt: String,
)

/*
 * Immutable record of five fields; data-class equality and copy cover all five.
 */
package com.lorletix.radar

data class ChatAttachment(
    val token: String,
    val name: String,
    val mime: String,
    val size: Long,
    val path: String,
)

package com.lorletix.radar

import android.net.Uri

/** 待发送的附件 */
data class PendingFile(
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long
)

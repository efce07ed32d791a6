package com.lorletix.radar

data class ArchiveDay(
    val date: String,
    val issue: String,
    val n: Int,
    val pages: Int,
    val size: String,
    val sync: String
)

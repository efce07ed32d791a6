package com.lorletix.radar

data class BotItem(
    val code: String,
    val name: String,
    val sub: String,
    val n: Int,
    val pct: Int,
    val state: String
)

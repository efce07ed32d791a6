package com.lorletix.radar

// ==================== 日报数据模型 ====================

data class DailyItem(
    val code: String,
    val p: String,
    val line: String,
    val lineName: String,
    val title: String,
    val source: String,
    val pub: String,
    val body: List<String>,
    val kv: List<Pair<String, String>>,
    val signal: String,
    val track: List<String>,
    val quote: String,
    val report: Boolean = false,
)

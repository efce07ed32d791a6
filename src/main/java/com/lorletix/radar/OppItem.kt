package com.lorletix.radar

/** 机会条目 */
data class OppItem(
    val id: String,
    val tag: String,
    val title: String,
    val summary: String,            // 一段摘要
    val org: String,
    val region: String,
    val date: String,
    val value: String,
    val status: String,
    val body: List<String>,         // 补充正文
    val metrics: List<Pair<String, String>>,
    val tags: List<String>
)

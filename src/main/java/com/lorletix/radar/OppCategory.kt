package com.lorletix.radar

/** 一个机会分类 */
data class OppCategory(
    val key: String,
    val name: String,
    val title: String,
    val lead: String,
    val stats: List<OppStat>,
    val items: List<OppItem>
)

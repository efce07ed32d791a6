package com.lorletix.radar

/** 机会分类的一项统计 */
data class OppStat(val label: String, val value: String)

/*
 * Every field has a default, so DailyMeta() with no arguments builds a complete instance holding
 * these fixed values.
 */
package com.lorletix.radar

data class DailyMeta(
    val issueNo: Int = 269,
    val date: String = "12 月 3 日",
    val weekday: String = "星期四",
    val delivered: String = "07:41",
    val archived: String = "08:12",
    val inbound: Int = 268,
    val sources: Int = 67,
    val deliveredTotal: Int = 1286,
    val p0: Int = 4,
)

/*
 * News record keeping every field, time included, as a plain String, including src and p.
 */
package com.lorletix.radar

data class News(val line: String, val code: String, val title: String, val sum: String,
                val src: String, val time: String, val p: String)

/*
 * Immutable record pairing a code and name with two integer counts, n and pages.
 */
package com.lorletix.radar

data class LineItem(val code: String, val name: String, val n: Int, val pages: Int)

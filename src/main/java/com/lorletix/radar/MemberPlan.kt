/*
 * Plan record whose prices are cents, e.g. 1990 against original 2990, plus benefit lines.
 */
package com.lorletix.radar

data class MemberPlan(
    val id: String,
    val name: String,
    val subtitle: String,
    val priceCents: Int,
    val originalPriceCents: Int,
    val periodLabel: String,
    val badge: String,
    val benefits: List<String>,
)

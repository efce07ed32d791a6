/*
 * Order history record; amountCents holds whole cents, so 1990 means 19.90.
 */
package com.lorletix.radar

data class MemberOrder(
    val orderNo: String,
    val planName: String,
    val amountCents: Int,
    val channel: String,
    val status: String,
    val createdAt: String,
)

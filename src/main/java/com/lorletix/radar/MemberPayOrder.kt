/*
 * Payment order record with an amount in cents plus pay and QR links as strings.
 */
package com.lorletix.radar

data class MemberPayOrder(
    val orderNo: String,
    val amountCents: Int,
    val status: String,
    val payUrl: String,
    val qrUrl: String,
)

/*
 * Member profile record; expiresAt is kept as text beside a separate integer daysLeft.
 */
package com.lorletix.radar

data class MemberInfo(
    val phone: String,
    val nickname: String,
    val planName: String,
    val expiresAt: String,
    val daysLeft: Int,
)

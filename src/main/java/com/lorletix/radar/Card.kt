/*
 * The white rounded card that every section draws its blocks on. Both forms are called:
 * Modifier.card() and card(Modifier).
 */
package com.lorletix.radar

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

fun Modifier.card(): Modifier = clip(RoundedCornerShape(18.dp)).background(C.card)

@JvmName("cardOf")
fun card(modifier: Modifier): Modifier = modifier.card()

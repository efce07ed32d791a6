/*
 * Loads an image off the main thread (MemberApi.qrBitmap) and gives null until it has it.
 */
package com.lorletix.radar

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState

@Composable
fun remoteBitmap(url: String): Bitmap? = produceState<Bitmap?>(null, url) { value = MemberApi.qrBitmap(url) }.value

/*
 * One-line input of the member login form; input past maxLength is cut off.
 */
package com.lorletix.radar

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

/**
 * maxLength has no default, so each caller sets its own limit. A passed modifier replaces the
 * fillMaxWidth default rather than adding to it.
 */
@Composable
fun MemberField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier.fillMaxWidth(),
    maxLength: Int,
    imeAction: ImeAction = ImeAction.Next,
) {
    // take keeps the first maxLength characters, so pasting 13 digits with maxLength 11 keeps 11.
    // A negative maxLength makes take throw.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        modifier = modifier,
        placeholder = { Text(placeholder, color = C.ink3, fontSize = 13.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
    )
}

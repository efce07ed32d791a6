/*
 * Renders the card shown when member plans fail to load: a fixed heading, the current loadError
 * text and a retry button. The retry launches loadMemberPlans in the given scope with the same
 * loading, loadError and plans states, so the reload writes into the state this card reads.
 */
package com.lorletix.radar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemberItemContent(
    private val scope: CoroutineScope,
    private val loadError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val plans: MutableState<List<MemberPlan>>
) {

    @Composable
    fun LazyItemScope.invoke() {
        Column(Modifier.fillMaxWidth().card().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "套餐暂时读取不到",
                color = C.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // loadError.value must be non-null whenever this card is composed, because the !!
            // throws otherwise.
            Text(
                loadError.value!!,
                modifier = Modifier.padding(top = 5.dp),
                color = C.fail,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(10.dp))
            MemberPrimaryButton(
                "重新读取",
                true,
                remember(scope) {
                    {
                        scope.launch { loadMemberPlans(loading, loadError, plans) }
                        // The explicit Unit makes the lambda return Unit instead of the Job
                        // returned by launch.
                        Unit
                    }
                }
            )
        }
    }
}

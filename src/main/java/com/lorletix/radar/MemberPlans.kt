/*
 * Loads plans into Compose state, with loading set for the whole call.
 */
package com.lorletix.radar

import androidx.compose.runtime.MutableState

internal suspend fun loadMemberPlans(
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    plans: MutableState<List<MemberPlan>>,
) {
    loading.value = true
    loadError.value = null
    try {
        plans.value = MemberApi.plans()
    } catch (e: Exception) {
        // On failure the previous plans remain, and loadError stays null when the exception has no
        // message.
        loadError.value = e.message
    } finally {
        loading.value = false
    }
}

/*
 * Bundles items with homeCodes; meta defaults to a new DailyMeta() carrying its built-in values.
 */
package com.lorletix.radar

data class HubPayload(
    val items: List<DailyItem>,
    val homeCodes: List<String>,
    val meta: DailyMeta = DailyMeta(),
)

/*
 * The demo daily issue that the Daily section shows: three items, meta at DailyMeta's built-in
 * values. Their snapshots (本地留存的原文快照) are served by the backend under /api/snapshot/{code}.
 */
package com.lorletix.radar

/**
 * AppTest looks for a heading built from this hub's meta, so the meta defaults and that test's
 * text must agree. The codes feed the snapshot links and the Daily section's open state, and the
 * section opens the first item whose code matches, so they should stay distinct.
 */
val demoHub = HubPayload(
    items = listOf(
        DailyItem(
            code = "D269-01", p = "P0", line = "L1", lineName = "政策监管",
            title = "工信部发布中小企业数字化转型专项指引",
            source = "工业和信息化部", pub = "12-03 06:20",
            body = listOf("指引明确了中小企业数字化改造的补贴范围与申报流程。"),
            kv = listOf("发文机关" to "工业和信息化部"),
            signal = "申报窗口预计一季度开放", track = listOf("补贴", "申报"), quote = "分行业推进，先试点后推广。",
        ),
        DailyItem(
            code = "D269-02", p = "P1", line = "L3", lineName = "行业研究",
            title = "2026 年工业软件市场规模与竞争格局报告",
            source = "赛迪研究院", pub = "12-02 18:05",
            body = listOf("报告估算国内工业软件市场保持两位数增长。"),
            kv = listOf("页数" to "42"),
            signal = "研发设计类软件增速最快", track = listOf("工业软件"), quote = "国产替代进入深水区。",
            report = true,
        ),
        DailyItem(
            code = "D269-03", p = "P2", line = "L2", lineName = "产业动态",
            title = "长三角多地启动算力券发放，单企最高 50 万元",
            source = "第一财经", pub = "12-03 07:02",
            body = listOf("多地发布算力券细则，面向中小企业与科研团队。"),
            kv = listOf("地区" to "长三角"),
            signal = "需以官方通知交叉核实额度", track = listOf("算力", "补贴"), quote = "先到先得，用完即止。",
        ),
    ),
    homeCodes = listOf("D269-01", "D269-02", "D269-03"),
)

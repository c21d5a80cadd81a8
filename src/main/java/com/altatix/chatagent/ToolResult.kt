package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse

/**
 * What a tool answers. [content] goes to the model, [summary] is the short line a person sees,
 * [widget] is shown to the person, and [tell] is said to the model after the content.
 */
data class ToolResult(
    val content: String,
    val summary: String,
    val widget: WidgetResponse? = null,
    val tell: String? = null,
)

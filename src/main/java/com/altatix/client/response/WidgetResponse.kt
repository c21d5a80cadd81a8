package com.altatix.client.response

/** Something a tool shows the person: a widget of [kind], drawn from its [payload]. */
data class WidgetResponse(
    val id: String,
    val kind: String,
    val title: String,
    val payload: Map<String, Any?>,
)

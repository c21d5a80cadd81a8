package com.altatix.chatagent

/** One call's end: the tool's name and its [result] (with the widget), or the [failure] told to the model. */
data class ToolOutcome(val name: String, val result: ToolResult?, val failure: String? = null)

package com.altatix.chatagent

/** What a tool call runs in: the turn it belongs to, and the call's own id. */
data class ToolContext(val turnId: String, val callId: String)
